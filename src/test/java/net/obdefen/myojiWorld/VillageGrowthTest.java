/*
 * Robolectric tests that rewind the stored lastBootTime, open VillageActivity and check what the
 * launch did to the residents, owned items, village history, the shown dialog and the stored map
 * size. Each test starts from VillageHost.register(), which sets every event clock to now, so only
 * the clock a test rewinds can make the village grow. The first two tests compare the wait for
 * spouseKind "4" and "2" and show that a full village does not grow; the third checks that the
 * stored mapSize follows a large population and is never lowered.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** After its interval a family grows on launch, with its gift and history; the map grows with the population. */
@RunWith(RobolectricTestRunner.class)
public class VillageGrowthTest {

    /**
     * Milliseconds in one day; VillageMenuTest reuses it.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    SharedPreferences prefs;
    MyojiWorldUserData userData;

    /**
     * Runs before every test, so each starts from the registered player, whose 佐藤 family begins
     * with 2 residents.
     */
    @Before
    public void setUp() throws Exception {
        prefs = VillageHost.register();
        userData = VillageHost.userData();
    }

    @Test
    public void aChildIsBornOnLaunchFiveDaysLater() {
        long start = System.currentTimeMillis();
        // Five days plus one minute back, so the wait is passed with a margin rather than exactly
        // on its boundary.
        prefs.edit().putLong("lastBootTime", start - 5 * DAY - 60000).commit();
        VillageActivity village = VillageHost.open(new Intent());

        // 2 residents from registration plus one birth.
        assertEquals(3, userData.getPopulation());
        List<Map> family = userData.getResident("佐藤");
        // The child is the last row of the family, and its comming_kind is "3".
        assertEquals("3", family.get(family.size() - 1).get("comming_kind"));
        // Item 164 is the gift that the second history entry announces.
        assertTrue(userData.isOwnedItem(164));
        List<Map> history = userData.getVillageHistory("17");
        assertEquals("佐藤家に子供が生まれ一人増えました!", history.get(0).get("message"));
        assertEquals("子供が生まれたお祝いにお赤飯をもらいました!", history.get(1).get("message"));
        // A launch that grows resets the clock to the launch time, which restarts the wait.
        assertTrue(prefs.getLong("lastBootTime", 0) >= start);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("佐藤家が一人増えました!\nお赤飯をもらいました！", ((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString());
        // OK must clear isEvent, or the timed events would stay stopped.
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse("the timed events go on after the dialog", village.isEvent);
    }

    @Test
    public void theWaitIsTwoDaysForSpouseKind2AndAFullVillageDoesNotGrow() {
        // Three days is less than the wait for the default spouseKind "4", so nothing grows and
        // the clock keeps its old value.
        long threeDaysAgo = System.currentTimeMillis() - 3 * DAY;
        prefs.edit().putLong("lastBootTime", threeDaysAgo).commit();
        VillageHost.open(new Intent());
        assertEquals(2, userData.getPopulation());
        assertEquals(threeDaysAgo, prefs.getLong("lastBootTime", 0));

        // With spouseKind "2" the wait is two days, so the same three-day-old clock now gives a
        // birth.
        prefs.edit().putString("spouseKind", "2").commit();
        VillageHost.open(new Intent());
        assertEquals(3, userData.getPopulation());

        // 7 more on top of the 3 already there.
        userData.insertResident("田中", 7, "4", "1", "0");  // 10 people in the first house's 10 places
        // Rewound again, because the birth above reset the clock.
        prefs.edit().putLong("lastBootTime", threeDaysAgo).commit();
        VillageHost.open(new Intent());
        assertEquals(10, userData.getPopulation());
        // Unlike the first launch of this test, the clock moves on here even though nobody is
        // added, because the wait was over.
        assertTrue(prefs.getLong("lastBootTime", 0) > threeDaysAgo);
    }

    @Test
    public void theMapGrowsWithThePopulationAndNeverShrinks() {
        // 2 registered plus 258 gives 260 people.
        userData.insertResident("田中", 258, "4", "1", "0");
        VillageActivity village = VillageHost.open(new Intent());
        assertEquals(10, prefs.getInt("mapSize", 0));
        // A cell is 64 pixels here, so 10 cells are 640 wide.
        assertEquals(10 * 64, village.villageView.getWidth());

        // 12 is more than 260 people need, and the next launch keeps it instead of lowering it to
        // 10.
        prefs.edit().putInt("mapSize", 12).commit();
        VillageHost.open(new Intent());
        assertEquals(12, prefs.getInt("mapSize", 0));
    }
}
