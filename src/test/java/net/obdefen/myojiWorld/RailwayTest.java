/*
 * Reaches the railway company screen from the village and back. A registered player is seeded with
 * office rank 7, home prefecture "13" and timestamps, plus one resident. `update()` on the village
 * raises a dialog whose negative button starts `RailwayActivity`. The first press there grants
 * item 346 and a village history message, and the second press returns to the village.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RailwayTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
    }

    @Test
    public void railwayCompanyGivesItsShareAndGoesBackToTheVillage() {
        long now = System.currentTimeMillis();
        // `railwayTime` is set 8 days back (8 × 24 × 3,600,000 = 691,200,000 ms) while
        // `touristDivisionTime` is now.
        VillageDetailTest.registered().putInt("officeRank", 7).putString("prefecture", "13")
                .putLong("touristDivisionTime", now).putLong("railwayTime", now - 8L * 24 * 3600000L).commit();
        VillageDetailTest.userData().insertResident("田中", 500, "4", "0", "0");
        VillageActivity village = VillageDetailTest.village();
        village.update();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the start posted by the dialog button before `next` reads it.
        shadowOf(Looper.getMainLooper()).idle();
        RailwayActivity railway = VillageDetailTest.next(village, RailwayActivity.class);

        railway.findViewById(R.id.nextButton).performClick();
        assertTrue(VillageDetailTest.userData().isOwnedItem(346));
        Map history = (Map) VillageDetailTest.userData().getVillageHistory().get(0);
        assertEquals("鉄道会社から鉄道会社の株券をもらいました！", history.get("message"));
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();

        railway.findViewById(R.id.nextButton).performClick();
        VillageDetailTest.next(railway, VillageActivity.class);
    }
}
