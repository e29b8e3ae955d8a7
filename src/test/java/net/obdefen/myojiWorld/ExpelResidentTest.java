/*
 * Follows the expel notice from the owned-item list to the resident list and through its
 * confirmation. Setup registers the player through VillageDetailTest's helpers, adds two families
 * and item 591, then picks the first owned item to reach the expel screen. Confirming removes the
 * chosen family, takes item 591 away and writes a history row. The follow-up dialog's negative
 * button leads back to the village.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpelResidentTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
    }

    @Test
    public void expellingAFamilyRemovesItAndUsesTheNotice() {
        VillageDetailTest.registered();
        MyojiWorldUserData userData = VillageDetailTest.userData();
        // Two families of 5 and 3 people; only the first is expected in the list.
        userData.insertResident("田中", 5, "4", "0", "0");
        userData.insertResident("佐藤", 3, "4", "0", "0");
        userData.insertItem(MyojiWorldData.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getAssets()).getItem(591));
        ItemOwnActivity items = Robolectric.buildActivity(ItemOwnActivity.class).setup().get();
        ListView own = items.findViewById(R.id.listView);
        // Position 0 is item 591, the only item inserted.
        own.performItemClick(null, 0, 0);
        ExpelResidentListActivity expel = VillageDetailTest.next(items, ExpelResidentListActivity.class);

        // The player's own name is not offered, even for a family that is not the player's.
        ListView families = expel.findViewById(R.id.listView);
        assertEquals(1, families.getAdapter().getCount());
        assertEquals("田中", ((Map) families.getAdapter().getItem(0)).get("myoji"));
        families.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the confirm button before the checks read the
        // database.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, userData.getPopulation());
        assertFalse(userData.isOwnedItem(591));
        // The message names the family and its head count of 5 from its resident row.
        assertEquals("田中家5人が村から出ていきました", ((Map) userData.getVillageHistory().get(0)).get("message"));
        // The negative button of the follow-up dialog, idled like the first, must end on the
        // village screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VillageDetailTest.next(expel, VillageActivity.class);
    }
}
