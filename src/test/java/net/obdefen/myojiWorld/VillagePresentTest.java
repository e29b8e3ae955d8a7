/*
 * Checks how VillageActivity handles a present queued on GameServer for the player when the
 * village opens. It checks the dialog message, the credit to IneCrypt points and to the on-screen
 * diamond count, a diamond-use history row, and that the present is removed from the server.
 * Opening with no present shows no dialog and leaves the points at their starting 500. A launch
 * that first finds six days passed since lastBootTime leaves the present queued, and the next
 * launch credits it.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import server.GameServer;

/** A present that the server holds is offered on opening the village and credited once. */
@RunWith(RobolectricTestRunner.class)
public class VillagePresentTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the tests expect 500 points before any present, as
        // withNoPresentNothingShows asserts.
        VillageHost.register();
    }

    @Test
    public void aPresentIsCreditedWithAHistoryRow() throws Exception {
        GameServer.addPresent(VillageHost.UUID, "メンテナンスのお詫び", 300);
        VillageActivity village = VillageHost.open(new Intent());
        // The dialog is not there straight after opening, so the test waits until one exists
        // before reading it.
        Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("メンテナンスのお詫びで300ダイヤを獲得しました!", shadowOf(dialog).getMessage().toString());
        // The 300 diamonds of the present added to the starting 500 give 800.
        assertEquals(800, IneCrypt.getInePoints(village));
        assertEquals("800\nダイヤ", ((TextView) village.findViewById(R.id.diaTextView)).getText().toString());
        Map row = (Map) VillageHost.userData().getDiaUseHistory().get(0);
        // The row records kind 13, the present's name as item name, the 300 gained and the balance
        // of 800 after it.
        assertEquals("13 メンテナンスのお詫び 300 800", row.get("dia_use_kind") + " " + row.get("item_name") + " " + row.get("dia") + " " + row.get("current_dia"));
        // The present is credited once: the server no longer lists any present for this UUID.
        assertTrue(GameServer.presents(VillageHost.UUID).isEmpty());

        // Dismissing the dialog with its negative button and draining the main looper must leave
        // the activity out of its event state.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(village.isEvent);
    }

    @Test
    public void withNoPresentNothingShows() throws Exception {
        VillageActivity village = VillageHost.open(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(village.isEvent);
        assertEquals(500, IneCrypt.getInePoints(village));
    }

    @Test
    public void aLaunchThatGrowsAFamilyLeavesThePresentForTheNextLaunch() throws Exception {
        // Moving lastBootTime back six days makes this launch the one that grows a family, and
        // this launch leaves the single present queued on the server.
        VillageHost.prefs().edit().putLong("lastBootTime", System.currentTimeMillis() - 6 * VillageGrowthTest.DAY).commit();
        GameServer.addPresent(VillageHost.UUID, "お詫び", 100);
        VillageHost.open(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, GameServer.presents(VillageHost.UUID).size());

        VillageActivity village = VillageHost.open(new Intent());
        // The second launch credits the queued present and removes it; 500 plus 100 gives 600.
        Start.waitFor(() -> GameServer.presents(VillageHost.UUID).isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(600, IneCrypt.getInePoints(village));
    }
}
