/*
 * Covers the area map of neighbouring prefectures. It checks entry from the area select screen and
 * which prefectures may be targeted from home, held and allied ones. It also checks the daily
 * limit of three elections or negotiations with their diamond costs, and that screens keep their
 * state when recreated. `map` opens an area and lays it out. `choosable` taps a prefecture and
 * reports whether both action buttons are enabled. `today` produces the date string the limit is
 * keyed on.
 */
package net.obdefen.myojiWorld;

import static net.obdefen.myojiWorld.Conquest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PrefectureTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        player(7, 20000);
    }

    /**
     * `frames()` runs after opening so the prefecture view has its laid-out size before a test
     * taps coordinates on it.
     */
    private static AroundPrefectureActivity map(int area) {
        AroundPrefectureActivity map = open(AroundPrefectureActivity.class, new Intent().putExtra("area", area));
        frames();
        return map;
    }

    /**
     * Taps the centre of the prefecture's shape and asserts that the selection label shows its
     * name. The result is true only when both the attack and alliance buttons are enabled.
     */
    private static boolean choosable(AroundPrefectureActivity map, int prefectureId) {
        tapCentre(map.aroundPrefectureView, data().getAroundPrefecture(prefectureId));
        assertEquals(data().getAroundPrefecture(prefectureId).get("prefecture_name"), text(map, R.id.selectedVillageTextView));
        return map.findViewById(R.id.attackButton).isEnabled() && map.findViewById(R.id.allianceButton).isEnabled();
    }

    /**
     * Written under `aroundDate` in the same yyyyMMdd form, this marks the stored count as
     * today's. Any other date, such as 20000101, resets the remaining count to 3.
     */
    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    @Test
    public void areaMapChoosesANeighbourForAnElection() throws Exception {
        AroundPrefectureSelectActivity select = open(AroundPrefectureSelectActivity.class, new Intent());
        click(select, R.id.area2Button);
        AroundPrefectureActivity map = next(select, AroundPrefectureActivity.class);
        frames();
        assertEquals("佐藤家 制圧数0 (本日あと3回)", text(map, R.id.titleTextView));
        assertEquals(true, choosable(map, 11));

        // Home (東京都) shows flag1 and the chosen 埼玉県 flag4.
        assertTrue(unscaled(map.findViewById(R.id.linearLayout)));
        String drawn = drawing(map.findViewById(R.id.linearLayout));
        assertTrue(drawn, drawn.contains("drawable/flag1 at (68,168)") && drawn.contains("drawable/flag4 at (68,96)"));

        click(map, R.id.attackButton);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("埼玉県知事選", shadowOf(confirm).getTitle().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        Intent battle = started(map, AroundPrefectureBattleActivity.class);
        assertEquals("11", ((Map) battle.getSerializableExtra("aroundPrefectureMap")).get("prefecture_id").toString());
        // 20000 falls to 12000, so an election costs 8000. It also raises `aroundCount` to 1 and
        // adds an election row to dia history.
        assertEquals(12000, diamonds());
        assertEquals(1, prefs().getInt("aroundCount", 0));
        assertEquals("選挙", ((Map) user().getDiaUseHistory().get(0)).get("item_name"));
        // The point record reaches the server in the background, hence the wait before reading
        // kind "30".
        Start.waitFor(() -> !GameServer.pointRecords().isEmpty());
        assertEquals("30", GameServer.pointRecords().get(0).get("kind"));
    }

    @Test
    public void onlyNeighboursOfHomeHeldOrAlliedPrefecturesCanBeChosen() {
        // With 7 allied and 12 held: in area 1, 6 borders an owned prefecture and is choosable,
        // while 1 is not and 7 itself cannot be chosen again. In area 2, 8 and 14 are choosable,
        // but held 12 and home 13 are not.
        user().insertAroundPrefecture(7, "福島県", "3", 1);
        user().insertAroundPrefecture(12, "千葉県", "2", 2);
        AroundPrefectureActivity map = map(1);
        assertTrue(drawing(map.findViewById(R.id.linearLayout)).contains("drawable/flag3 at (148,312)"));
        assertEquals(true, choosable(map, 6));
        assertEquals(false, choosable(map, 1));
        assertEquals(false, choosable(map, 7));
        map = map(2);
        assertEquals(true, choosable(map, 8));
        assertEquals(true, choosable(map, 14));
        assertEquals(false, choosable(map, 12));
        assertEquals(false, choosable(map, 13));
    }

    @Test
    public void threeElectionsOrNegotiationsADayWhileTheDiamondsLast() {
        // A count of 2 stored under today's date leaves one action.
        prefs().edit().putString("aroundDate", today()).putInt("aroundCount", 2).commit();
        AroundPrefectureActivity map = map(2);
        assertEquals("佐藤家 制圧数0 (本日あと1回)", text(map, R.id.titleTextView));
        choosable(map, 11);
        // 4999 is one short of the 5000 a negotiation costs. After two confirmations the flow ends
        // at `ChargeActivity` and `aroundCount` stays 2.
        setDiamonds(4999);
        click(map, R.id.allianceButton);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        started(map, ChargeActivity.class);
        assertEquals(2, prefs().getInt("aroundCount", 0));

        map = map(2);
        choosable(map, 11);
        // Exactly 5000 is enough: it is spent to 0 and the count reaches 3.
        setDiamonds(5000);
        click(map, R.id.allianceButton);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        started(map, AroundPrefectureAllianceActivity.class);
        assertEquals(0, diamonds());
        assertEquals(3, prefs().getInt("aroundCount", 0));

        map = map(2);
        assertEquals("佐藤家 制圧数0 (本日あと0回)", text(map, R.id.titleTextView));
        choosable(map, 11);
        click(map, R.id.attackButton);
        // With no actions left, attacking only shows the limit message and starts nothing.
        assertEquals("選挙と交渉は1日3回までです", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(map).getNextStartedActivity());

        prefs().edit().putString("aroundDate", "20000101").commit();
        setDiamonds(8000);
        map = map(2);
        assertEquals("佐藤家 制圧数0 (本日あと3回)", text(map, R.id.titleTextView));
        choosable(map, 11);
        click(map, R.id.attackButton);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        started(map, AroundPrefectureBattleActivity.class);
        assertEquals(1, prefs().getInt("aroundCount", 0));
    }

    @Test
    public void recreatedScreensKeepTheirAreaAndTheTouristGiftIsGivenOnce() {
        // After recreation the map still shows area 2, and prefecture 11 can still be chosen.
        ActivityController<AroundPrefectureActivity> map = Robolectric.buildActivity(AroundPrefectureActivity.class, new Intent().putExtra("area", 2)).setup();
        map.recreate();
        frames();
        assertEquals(true, choosable(map.get(), 11));

        ActivityController<TouristDivisionActivity> gift = Robolectric.buildActivity(TouristDivisionActivity.class, new Intent().putExtra("prefectureCd", 27)).setup();
        // The gift screen is recreated between its two presses. It still shows the prefecture from
        // `prefectureCd` 27, and exactly one village history row of kind "12" is written.
        click(gift.get(), R.id.nextButton);
        gift.recreate();
        assertEquals("大阪府の観光課から名産品が届きました", text(gift.get(), R.id.titleTextView));
        click(gift.get(), R.id.nextButton);
        assertEquals(1, user().getVillageHistory("12").size());
        started(gift.get(), VillageActivity.class);
    }
}
