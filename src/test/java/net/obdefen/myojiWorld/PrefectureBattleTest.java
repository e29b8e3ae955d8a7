/*
 * Drives the neighbouring-prefecture election and alliance screens through the `Conquest` helpers
 * imported statically. `election` opens a battle for one prefecture and presses start. `fight`
 * stops its timer and calls `battle()` directly until the activity clears `mTimer`. `hold` writes
 * prefecture ownership rows, so tests can start from a given conquest count. The tests check what
 * winning, losing and negotiating store in user data and preferences, the fifth-conquest bonus,
 * the screen reached when 46 prefectures are held, and behaviour across recreation and
 * destruction.
 */
package net.obdefen.myojiWorld;

import static net.obdefen.myojiWorld.Conquest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefectureBattleTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        player(7, 0);
    }

    /** Election goods worth 10000%: the player's speeches fill the gauge, the rival's barely move it. */
    private static void equip() {
        user().insertItem(data().getItem(221), 2000);
        user().fitItem(221, "1");
    }

    /**
     * Copies each prefecture's name and area from master data into the user's table under `kind`.
     * The tests use "2", the kind a won election stores, and "3", the kind a successful
     * negotiation stores.
     */
    private static void hold(String kind, int... ids) {
        for (int id : ids) {
            Map prefecture = data().getAroundPrefecture(id);
            user().insertAroundPrefecture(id, prefecture.get("prefecture_name").toString(), kind, number(prefecture, "area"));
        }
    }

    /** The election for this prefecture, started and laid out, its gauges at their real widths. */
    private static AroundPrefectureBattleActivity election(int prefectureId) {
        // Copied into a `HashMap` so the map can be put as a Serializable extra under the key both
        // screens read.
        Intent intent = new Intent().putExtra("aroundPrefectureMap", new HashMap(data().getAroundPrefecture(prefectureId)));
        AroundPrefectureBattleActivity battle = open(AroundPrefectureBattleActivity.class, intent);
        click(battle, R.id.startButton);
        frames();
        return battle;
    }

    /** Plays the election's turns through battle() (its timer stopped) until one side wins. */
    private static AroundPrefectureBattleActivity fight(int prefectureId) {
        AroundPrefectureBattleActivity battle = election(prefectureId);
        // With the timer cancelled, turns come only from this loop. The loop ends once the
        // activity nulls `mTimer` at the end of the election, or after 200 turns, so a battle that
        // never ends fails the later assertions instead of hanging.
        battle.mTimer.cancel();
        for (int turn = 0; turn < 200 && battle.mTimer != null; turn++) {
            battle.battle();
            frames();
        }
        return battle;
    }

    /** The OK button of the win panel. */
    private static void winPanelOk(AroundPrefectureBattleActivity battle) {
        ViewGroup frame = battle.findViewById(R.id.frameLayout);
        // The win panel is taken to be the last child added to `frameLayout`. Its first child
        // holds the title and its last child is the OK button.
        ViewGroup panel = (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals("選挙に勝利!!", ((TextView) panel.getChildAt(0)).getText().toString());
        panel.getChildAt(panel.getChildCount() - 1).performClick();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void electionRunsOnItsTimerToAGovernorship() throws Exception {
        equip();
        AroundPrefectureBattleActivity battle = election(11);
        // Here the timer is left running, and `waitFor` polls until the election ends on its own
        // ticks.
        Start.waitFor(() -> battle.mTimer == null);
        assertEquals("2", user().getAroundPrefecture(11).get("kind"));
        assertTrue(user().isOwnedItem(293));
        assertEquals("おめでとうございます。川越の時の鐘を手に入れました！", dialogText(ShadowDialog.getLatestDialog(), R.id.messageTextView));
        assertEquals("埼玉県知事", user().getOfficeRankHistory(7).get("office_rank_name"));
        assertEquals(1, user().getVillageHistory("21").size());
        winPanelOk(battle);
        // Prefecture 11 belongs to area 2, so finishing returns to that area's map.
        assertEquals(2, started(battle, AroundPrefectureActivity.class).getIntExtra("area", 0));
    }

    @Test
    public void aLostElectionStoresNothing() {
        // No election goods are fitted here and a resident is added, and this setup ends in a
        // loss. The empty map for prefecture 11 shows that nothing was written for it.
        user().insertResident("田中", 100000, "1", "0", "0");
        AroundPrefectureBattleActivity battle = fight(11);
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("選挙に敗北・・・", shadowOf(lost).getTitle().toString());
        assertEquals(0, user().getAroundPrefecture(11).size());
        press(lost, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, started(battle, AroundPrefectureActivity.class).getIntExtra("area", 0));
    }

    @Test
    public void everyFifthPrefectureBringsAnAntique() {
        // Four held prefectures plus the won 11 make five. That yields exactly one item from ids
        // 333 to 342 and a `prefecturePopulationLimit` of 200.
        hold("2", 1, 2, 3, 4);
        equip();
        AroundPrefectureBattleActivity battle = fight(11);
        winPanelOk(battle);
        Dialog bonus = ShadowDialog.getLatestDialog();
        assertEquals("5県制覇！", dialogText(bonus, R.id.titleTextView));
        int antiques = 0;
        for (int id = 333; id <= 342; id++) {
            antiques += user().isOwnedItem(id) ? 1 : 0;
        }
        assertEquals(1, antiques);
        assertEquals(200, prefs().getInt("prefecturePopulationLimit", 0));
        bonus.findViewById(R.id.okButton).performClick();
        assertEquals(2, started(battle, AroundPrefectureActivity.class).getIntExtra("area", 0));
    }

    @Test
    public void negotiationMakesAnAllyOrSaysItFailed() {
        Map<Boolean, Integer> seen = new HashMap<>();
        int made = 0;
        // Prefecture 13 is the player's home and is skipped. The loop stops as soon as both a
        // success and a failure have been seen, and the final assertion requires both to occur
        // among the other 46.
        for (int id = 1; id <= 47 && seen.size() < 2; id++) {
            if (id == 13) {
                continue;
            }
            AroundPrefectureAllianceActivity alliance = negotiate(id);
            String name = data().getAroundPrefecture(id).get("prefecture_name").toString();
            boolean ally = text(alliance, R.id.commentsTextView).equals(name + "との交渉が成立しました！");
            if (!ally) {
                assertEquals(name + "との交渉に失敗しました。", text(alliance, R.id.commentsTextView));
            }
            made += ally ? 1 : 0;
            // A failed negotiation leaves no row, so `get("kind")` on the empty map gives null.
            assertEquals(ally ? "3" : null, user().getAroundPrefecture(id).get("kind"));
            // Village history kind "34" grows by one per success only, so its size always equals
            // the running `made` count.
            assertEquals(made, user().getVillageHistory("34").size());
            click(alliance, R.id.nextButton);
            assertEquals(number(data().getAroundPrefecture(id), "area"), started(alliance, AroundPrefectureActivity.class).getIntExtra("area", 0));
            seen.put(ally, id);
        }
        assertEquals(2, seen.size());
    }

    /**
     * Two presses of next bring the screen to its outcome text. The caller's third press leaves
     * the screen.
     */
    private static AroundPrefectureAllianceActivity negotiate(int prefectureId) {
        Intent intent = new Intent().putExtra("aroundPrefectureMap", new HashMap(data().getAroundPrefecture(prefectureId)));
        AroundPrefectureAllianceActivity alliance = open(AroundPrefectureAllianceActivity.class, intent);
        click(alliance, R.id.nextButton);
        click(alliance, R.id.nextButton);
        return alliance;
    }

    @Test
    public void anElectionThatMakesFortySixUnitesJapan() {
        // Every prefecture except 11, 12 and 13 is held and 12 is allied. Winning 11 therefore
        // brings the total to 46, and an allied prefecture counts toward that total.
        for (int id = 1; id <= 47; id++) {
            if (id != 11 && id != 12 && id != 13) {
                hold("2", id);
            }
        }
        hold("3", 12);
        equip();
        AroundPrefectureBattleActivity battle = fight(11);
        winPanelOk(battle);
        started(battle, UnityJapanActivity.class);
    }

    @Test
    public void aNegotiationThatMakesFortySixUnitesJapan() {
        for (int id = 1; id <= 47; id++) {
            if (id != 12 && id != 13) {
                hold("2", id);
            }
        }
        AroundPrefectureAllianceActivity alliance = negotiate(12);
        // Each try opens a fresh negotiation and stops once prefecture 12 has a row, which means a
        // success. Up to 61 attempts are made in all.
        for (int tries = 0; tries < 60 && user().getAroundPrefecture(12).isEmpty(); tries++) {
            alliance = negotiate(12);
        }
        click(alliance, R.id.nextButton);
        started(alliance, UnityJapanActivity.class);
    }

    @Test
    public void recreatedScreensKeepTheirPrefectureAndALeftElectionStops() throws Exception {
        Intent intent = new Intent().putExtra("aroundPrefectureMap", new HashMap(data().getAroundPrefecture(11)));
        ActivityController<AroundPrefectureAllianceActivity> alliance = Robolectric.buildActivity(AroundPrefectureAllianceActivity.class, intent).setup();
        click(alliance.get(), R.id.nextButton);
        click(alliance.get(), R.id.nextButton);
        // Recreated after the outcome, the screen still leads back to area 2, so the prefecture
        // survived recreation.
        alliance.recreate();
        click(alliance.get(), R.id.nextButton);
        assertEquals(2, started(alliance.get(), AroundPrefectureActivity.class).getIntExtra("area", 0));

        ActivityController<AroundPrefectureBattleActivity> battle = Robolectric.buildActivity(AroundPrefectureBattleActivity.class, intent).setup();
        battle.recreate();
        assertEquals("埼玉県の知事選を行います", text(battle.get(), R.id.titleTextView));
        click(battle.get(), R.id.startButton);
        // The election is started and then destroyed. Sleeping 1.6 s and idling gives any leftover
        // timer a chance to fire, and no `battleTime` preference may remain afterwards.
        battle.pause().stop().destroy();
        Thread.sleep(1600);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(false, prefs().contains("battleTime"));
    }
}
