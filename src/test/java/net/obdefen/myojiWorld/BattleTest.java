/*
 * Robolectric tests of the thieves battle. battle() back-dates battleTime for a registered
 * village, refreshes the village, accepts the dialog it shows, follows the started intent into
 * BattleActivity and presses start. The tests then call battle() themselves instead of waiting for
 * the timer, and read mTimer, villageGaugeWidth and turn directly.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import net.obdefen.util.string.IneCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BattleTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
    }

    /** The village's thieves event, then the battle started. */
    BattleActivity battle() {
        // battleTime is set to 3600000 ms, one hour, before now, before the village refreshes.
        VillageDetailTest.registered().putLong("battleTime", System.currentTimeMillis() - 3600000L).commit();
        VillageActivity village = VillageDetailTest.village();
        village.update();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog button so that the battle screen's intent is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        BattleActivity battle = VillageDetailTest.next(village, BattleActivity.class);
        battle.findViewById(R.id.startButton).performClick();
        return battle;
    }

    @Test
    public void defendedVillageDrivesTheThievesAwayAndGoesBack() {
        // Ten watchtowers give 100% defence: the thieves take 1 px a turn.
        Map watchtower = MyojiWorldData.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getAssets()).getItem(111);
        // Places the ten towers at columns 0 to 4 of rows 3 and 4; for example i = 7 goes to (2,
        // 4).
        for (int i = 0; i < 10; i++) {
            VillageDetailTest.userData().insertBuilding(watchtower, i % 5, 3 + i / 5);
        }
        BattleActivity battle = battle();
        // Runs the fight until the activity drops its timer; if mTimer is never cleared this loop
        // does not end.
        while (battle.mTimer != null) {
            battle.battle();
        }
        assertTrue(battle.villageGaugeWidth > 0);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("戦いに勝利!!", ((TextView) result.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("窃盗団を追い払いました!!", ((Map) VillageDetailTest.userData().getVillageHistory().get(0)).get("message"));

        result.findViewById(R.id.okButton).performClick();
        VillageDetailTest.next(battle, VillageActivity.class);
    }

    @Test
    public void lostBattleStealsNoMoreThanTheBalance() {
        BattleActivity battle = battle();
        IneCrypt.setInePoints(battle, 50);
        // A 1 px village gauge puts the defeat within the two calls below.
        battle.villageGaugeWidth = 1;
        battle.battle();
        battle.battle();

        long left = IneCrypt.getInePoints(battle);
        // Some diamonds were taken, and never more than the 50 held.
        assertTrue(left >= 0 && left < 50);
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(lost).getMessage().toString().startsWith("窃盗団に" + (50 - left) + "ダイヤを盗まれました"));
        List<Map> uses = VillageDetailTest.userData().getDiaUseHistory();
        // The history records the loss as negative: with 30 left, dia is 30 - 50 = -20.
        assertEquals(left - 50, Long.parseLong(uses.get(0).get("dia").toString()));
    }

    @Test
    public void aBattleStopsWhenItsScreenIsDestroyed() throws Exception {
        BattleActivity battle = battle();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Drives the screen through pause, stop and destroy in order, as the system would.
        instrumentation.callActivityOnPause(battle);
        instrumentation.callActivityOnStop(battle);
        instrumentation.callActivityOnDestroy(battle);
        // 1.6 s of real time plus a looper idle gives any timer left running after destroy a
        // chance to advance turn, which must still be 0.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, battle.turn);
    }
}
