/*
 * Drives WorldBattleActivity and WorldAllianceActivity against a player prepared by
 * Start.prepareHost and player(8, 0). It checks what a won or lost battle and a negotiation write
 * to the user data and prefs, and which screen each one leads to. Helpers equip the player, mark
 * ranges of countries with a kind, and start a battle. The fight helper replaces the battle's
 * timer by calling battle() directly until mTimer is cleared or 200 turns pass. The tests cover
 * conquest with a treasure, lost residents, completed areas raising the office rank up to the
 * ending, alliances, and screens that are recreated or left mid-battle.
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
public class WorldBattleTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        player(8, 0);
    }

    /** A weapon and armour worth 100000%: the player's blows empty the enemy gauge, the enemy's barely touch. */
    private static void equip() {
        // Tests that must win call this first; aLostBattleCostsResidents does not call it and
        // loses.
        for (int id : new int[] {51, 55}) {
            user().insertItem(data().getItem(id), 20000);
            user().fitItem(id, "1");
        }
    }

    /**
     * Inserts every id from from to to, both included, with the country's name and area from the
     * game data. The tests use "2", the kind a won battle writes, and "3", the kind a made
     * alliance writes.
     */
    private static void hold(String kind, int from, int to) {
        for (int id = from; id <= to; id++) {
            Map country = data().getCountry(id);
            user().insertCountry(id, country.get("country_name").toString(), kind, number(country, "area"));
        }
    }

    private static Intent with(int countryId) {
        // The country map is copied into a HashMap so it can travel as a Serializable extra;
        // WorldTest reads the same "worldMap" extra back as a Map.
        return new Intent().putExtra("worldMap", new HashMap(data().getCountry(countryId)));
    }

    /** The battle against this country, started and laid out, its gauges at their real widths. */
    private static WorldBattleActivity battle(int countryId) {
        WorldBattleActivity battle = open(WorldBattleActivity.class, with(countryId));
        click(battle, R.id.startButton);
        frames();
        return battle;
    }

    /** Plays the battle's turns through battle() (its timer stopped) until one side falls. */
    private static WorldBattleActivity fight(int countryId) {
        WorldBattleActivity battle = battle(countryId);
        // With the timer cancelled, turns run only through this loop. mTimer becoming null marks
        // the end of the battle, and 200 caps the number of turns.
        battle.mTimer.cancel();
        for (int turn = 0; turn < 200 && battle.mTimer != null; turn++) {
            battle.battle();
            frames();
        }
        return battle;
    }

    private static void winPanelOk(WorldBattleActivity battle) {
        ViewGroup frame = battle.findViewById(R.id.frameLayout);
        // The win panel is taken to be the last child added to the frame layout: its first child
        // carries the title and its last child is the button that is clicked.
        ViewGroup panel = (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals("戦いに勝利!!", ((TextView) panel.getChildAt(0)).getText().toString());
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void battleRunsOnItsTimerToAConquestAndItsTreasure() throws Exception {
        equip();
        WorldBattleActivity battle = battle(4);
        // Here the battle runs on its own timer and has ended once mTimer is null. The conquest
        // marks country 4 as kind "2" and adds one "38" village history row.
        Start.waitFor(() -> battle.mTimer == null);
        assertEquals("2", user().getCountry(4).get("kind"));
        assertEquals(1, user().getVillageHistory("38").size());
        winPanelOk(battle);
        Dialog treasure = ShadowDialog.getLatestDialog();
        assertEquals("韓国の古代の壺を手に入れました！", dialogText(treasure, R.id.titleTextView));
        assertTrue(user().isOwnedItem(404));
        treasure.findViewById(R.id.okButton).performClick();
        // Once the treasure dialog is closed, WorldActivity opens on area 1, the area of country
        // 4, and officeRank stays at 8.
        assertEquals(1, started(battle, WorldActivity.class).getIntExtra("area", 0));
        assertEquals(8, prefs().getInt("officeRank", 0));
    }

    @Test
    public void aLostBattleCostsResidents() {
        // A single family of 100000 residents. Without equip() the battle is lost, and the loss
        // takes some of these residents away.
        user().insertResident("田中", 100000, "1", "0", "0");
        WorldBattleActivity battle = fight(4);
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("戦いに敗北・・・", shadowOf(lost).getTitle().toString());
        // A loss records nothing for the country, so its user row is an empty map.
        assertEquals(0, user().getCountry(4).size());
        press(lost, DialogInterface.BUTTON_NEGATIVE);
        int taken = 100000 - user().getPopulation();
        // Between 10 and 14 of the 100000 residents are taken. The count varies, so the message
        // check builds its expected text from the measured number.
        assertTrue("taken " + taken, taken >= 10 && taken <= 14);
        AlertDialog taken2 = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("田中家" + taken + "人が連れ去られました", shadowOf(taken2).getMessage().toString());
        press(taken2, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, started(battle, WorldActivity.class).getIntExtra("area", 0));
    }

    @Test
    public void completingAnAreaRaisesTheRankAndLeadsOnToTheEnding() {
        equip();
        // Countries 1 and 2 held and 4 to 11 allied leave only country 3 to take in area 1.
        // Winning it completes the area, raises the rank from 8 to 9 and records the area's king
        // title.
        hold("2", 1, 2);
        hold("3", 4, 11);
        WorldBattleActivity battle = fight(3);
        winPanelOk(battle);
        AlertDialog king = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("おめでとうございます。東アジアを制圧し、東アジア王になりました。", shadowOf(king).getMessage().toString());
        assertEquals(9, prefs().getInt("officeRank", 0));
        assertEquals("東アジア王", user().getOfficeRankHistory(9).get("office_rank_name"));
        press(king, DialogInterface.BUTTON_NEGATIVE);
        // Closing the congratulation leads to WorldActivity on area 2, the next area.
        assertEquals(2, started(battle, WorldActivity.class).getIntExtra("area", 0));

        // With 87 to 93 held, winning 94 completes the last area. The rank becomes 18, the second
        // "13" village history row carries the appointment message, and the next screen is
        // GameOverActivity.
        hold("2", 87, 93);
        battle = fight(94);
        winPanelOk(battle);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertEquals(18, prefs().getInt("officeRank", 0));
        assertEquals("「北中米王」に任命されました！", ((Map) user().getVillageHistory("13").get(1)).get("message"));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        started(battle, GameOverActivity.class);
    }

    /**
     * Two clicks on next bring the negotiation to its outcome text; the tests click next a third
     * time to leave for WorldActivity.
     */
    private static WorldAllianceActivity negotiate(int countryId) {
        WorldAllianceActivity alliance = open(WorldAllianceActivity.class, with(countryId));
        click(alliance, R.id.nextButton);
        click(alliance, R.id.nextButton);
        return alliance;
    }

    @Test
    public void negotiationMakesAnAllyOrSaysItFailed() {
        Map<Boolean, Integer> seen = new HashMap<>();
        int made = 0;
        // Outcomes vary, so the loop walks country ids from 1 until both a success and a failure
        // have been seen. At each step only a success may mark the country "3" and add a "39"
        // history row.
        for (int id = 1; id <= 94 && seen.size() < 2; id++) {
            WorldAllianceActivity alliance = negotiate(id);
            String name = data().getCountry(id).get("country_name").toString();
            boolean ally = text(alliance, R.id.commentsTextView).equals(name + "との交渉が成立しました！");
            if (!ally) {
                assertEquals(name + "との交渉に失敗しました。", text(alliance, R.id.commentsTextView));
            }
            made += ally ? 1 : 0;
            // A failed negotiation leaves the country's user row empty, so its kind reads as null.
            assertEquals(ally ? "3" : null, user().getCountry(id).get("kind"));
            assertEquals(made, user().getVillageHistory("39").size());
            click(alliance, R.id.nextButton);
            // Leaving opens WorldActivity on the negotiated country's own area.
            assertEquals(number(data().getCountry(id), "area"), started(alliance, WorldActivity.class).getIntExtra("area", 0));
            seen.put(ally, id);
        }
        assertEquals(2, seen.size());
    }

    @Test
    public void anAllianceThatCompletesTheLastAreaLeadsToTheEnding() {
        hold("2", 87, 93);
        WorldAllianceActivity alliance = negotiate(94);
        // Retries up to 60 more times until a negotiation with 94 succeeds, which shows as a
        // non-empty user row for 94.
        for (int tries = 0; tries < 60 && user().getCountry(94).isEmpty(); tries++) {
            alliance = negotiate(94);
        }
        click(alliance, R.id.nextButton);
        assertEquals(18, prefs().getInt("officeRank", 0));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        started(alliance, GameOverActivity.class);
    }

    @Test
    public void recreatedScreensKeepTheirCountryAndALeftBattleStops() throws Exception {
        ActivityController<WorldAllianceActivity> alliance = Robolectric.buildActivity(WorldAllianceActivity.class, with(4)).setup();
        click(alliance.get(), R.id.nextButton);
        click(alliance.get(), R.id.nextButton);
        // The screen is recreated after the outcome is shown; leaving must still open area 1, the
        // area of country 4.
        alliance.recreate();
        click(alliance.get(), R.id.nextButton);
        assertEquals(1, started(alliance.get(), WorldActivity.class).getIntExtra("area", 0));

        ActivityController<WorldBattleActivity> battle = Robolectric.buildActivity(WorldBattleActivity.class, with(4)).setup();
        battle.recreate();
        assertEquals("韓国に攻め込みました", text(battle.get(), R.id.titleTextView));
        click(battle.get(), R.id.startButton);
        // The battle is started, then the activity is paused, stopped and destroyed. After 1.6
        // seconds and a drained looper, no battleTime pref may remain.
        battle.pause().stop().destroy();
        Thread.sleep(1600);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(false, prefs().contains("battleTime"));
    }
}
