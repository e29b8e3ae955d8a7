/*
 * Checks WorldActivity, the map screen, for a player set up by player(8, 20000). It covers
 * choosing a country by tap or with next and previous, which countries may be attacked or
 * negotiated with, the once-a-day limit and the diamond costs, and when later areas open. It also
 * checks that WorldTouristDivisionActivity gives a country's specialty item once, and that both
 * screens keep their state when recreated. The world helper opens an area and runs frames() before
 * any tap. The asserted costs are 10000 diamonds for an attack and 6000 for a negotiation.
 */
package net.obdefen.myojiWorld;

import static net.obdefen.myojiWorld.Conquest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class WorldTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        player(8, 20000);
    }

    private static WorldActivity world(int area) {
        WorldActivity world = open(WorldActivity.class, new Intent().putExtra("area", area));
        frames();
        return world;
    }

    private static void select(WorldActivity world, int countryId) {
        // Taps the centre of the country as given in its game data, so tests choose countries by
        // id rather than by pixel.
        tapCentre(world.worldView, data().getCountry(countryId));
    }

    private static String today() {
        // The same yyyyMMdd form in which aroundWorldDate is compared.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    @Test
    public void mapSelectsACountryByTapOrNextAndAttacksIt() throws Exception {
        WorldActivity world = world(1);
        // The title shows the family name and a conquered count of 0 before anything is held.
        assertEquals("佐藤家 制圧数0", text(world, R.id.titleTextView));
        select(world, 4);
        assertEquals("韓国", text(world, R.id.selectedCountryTextView));
        assertTrue(world.findViewById(R.id.attackButton).isEnabled());

        assertTrue(unscaled(world.findViewById(R.id.linearLayout)));
        // Korea's flag is drawn as flag4 at (268,168); once Korea is held it becomes flag2 at the
        // same point, as the next test but one checks.
        assertTrue(drawing(world.findViewById(R.id.linearLayout)).contains("drawable/flag4 at (268,168)"));

        click(world, R.id.nextButton);
        assertEquals("フィリピン", text(world, R.id.selectedCountryTextView));
        // The Philippines can be selected with next, but the attack button is disabled for it.
        assertFalse(world.findViewById(R.id.attackButton).isEnabled());
        click(world, R.id.previousButton);
        assertEquals("韓国", text(world, R.id.selectedCountryTextView));

        click(world, R.id.attackButton);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("韓国を攻める", shadowOf(confirm).getTitle().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        Intent battle = started(world, WorldBattleActivity.class);
        assertEquals("4", ((Map) battle.getSerializableExtra("worldMap")).get("country_id").toString());
        // 20000 less the 10000 attack cost.
        assertEquals(10000, diamonds());
        // Confirming stamps today's date into aroundWorldDate, the key the once-a-day rule reads.
        assertEquals(today(), prefs().getString("aroundWorldDate", ""));
        assertEquals("他国攻撃", ((Map) user().getDiaUseHistory().get(0)).get("item_name"));
        // The spend reaches the server record only after a delay, so the test waits for it; the
        // record holds -10000.
        Start.waitFor(() -> !GameServer.pointRecords().isEmpty());
        assertEquals("-10000", GameServer.pointRecords().get(0).get("addPoints"));
    }

    @Test
    public void aTapAnywhereInACountrySelectsIt() {
        WorldActivity world = world(1);
        // Points away from a country's centre still select it: (10,108) lies in China, while
        // (312,200) and (240,108) lie in Korea.
        tap(world.worldView, 10, 108);
        assertEquals("中国", text(world, R.id.selectedCountryTextView));
        tap(world.worldView, 312, 200);
        assertEquals("韓国", text(world, R.id.selectedCountryTextView));
        tap(world.worldView, 240, 108);
        assertEquals("韓国", text(world, R.id.selectedCountryTextView));
    }

    @Test
    public void onlyNeighboursOfHeldOrAlliedCountriesCanBeChosen() {
        user().insertCountry(4, "韓国", "2", 1);
        user().insertCountry(60, "ロシア", "3", 7);
        WorldActivity world = world(1);
        // The conquered count is 1: Korea, held as "2", is counted, and Russia, allied as "3", is
        // not.
        assertEquals("佐藤家 制圧数1", text(world, R.id.titleTextView));
        assertTrue(drawing(world.findViewById(R.id.linearLayout)).contains("drawable/flag2 at (268,168)"));
        for (int id : new int[] {1, 2, 3, 4, 5}) {
            select(world, id);
            // With Korea held and Russia allied, countries 1 to 3 may be negotiated with, while 4
            // (held) and 5 may not.
            assertEquals("country " + id, id != 4 && id != 5, world.findViewById(R.id.allianceButton).isEnabled());
        }
    }

    @Test
    public void oneBattleOrNegotiationADayWhileTheDiamondsLast() {
        // Today's date already in aroundWorldDate blocks a negotiation with a message, and no
        // screen starts.
        prefs().edit().putString("aroundWorldDate", today()).commit();
        WorldActivity world = world(1);
        select(world, 4);
        click(world, R.id.allianceButton);
        assertEquals("戦いと交渉は1日1回までです", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(world).getNextStartedActivity());

        prefs().edit().putString("aroundWorldDate", "20000101").commit();
        // 5999 is one below the 6000 a negotiation costs. The charge offer appears, and
        // aroundWorldDate keeps the old date because nothing was spent.
        setDiamonds(5999);
        click(world, R.id.allianceButton);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog charge = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ダイヤが足りません。次回のためにダイヤチャージしますか？", shadowOf(charge).getMessage().toString());
        press(charge, DialogInterface.BUTTON_POSITIVE);
        started(world, ChargeActivity.class);
        assertEquals("20000101", prefs().getString("aroundWorldDate", ""));

        world = world(1);
        select(world, 4);
        // Exactly 6000 is enough and leaves 0, and today's date is stamped.
        setDiamonds(6000);
        click(world, R.id.allianceButton);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        started(world, WorldAllianceActivity.class);
        assertEquals(0, diamonds());
        assertEquals(today(), prefs().getString("aroundWorldDate", ""));
    }

    @Test
    public void eachAreaOpensOnceTheOneBeforeIsWholeAndTheNewestWaitsAWeek() {
        // Countries 1 to 10 held while 11 is not, so only the first area is listed.
        for (int id = 1; id <= 10; id++) {
            user().insertCountry(id, "", "2", 1);
        }
        WorldActivity world = world(1);
        assertEquals(1, areas(world).length);
        // With 11 allied and rank 9 recorded, Oceania is listed second, and choosing it opens area
        // 2.
        user().insertCountry(11, "", "3", 1);
        prefs().edit().putInt("officeRank", 9).commit();
        user().insertOfficeRankHistory("東アジア王", "0", 9);
        assertEquals("オセアニア", areas(world)[1]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(2, started(world, WorldActivity.class).getIntExtra("area", 0));

        // Area 2 made whole and rank 10 recorded list the third area, but choosing it right after
        // the rank was recorded is refused with advice and starts no screen.
        for (int id = 12; id <= 19; id++) {
            user().insertCountry(id, "", "2", 2);
        }
        prefs().edit().putInt("officeRank", 10).commit();
        user().insertOfficeRankHistory("オセアニア王", "0", 10);
        assertEquals("南アジア・中央アジア", areas(world)[2]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("まだ次の地域に行くことができません。戦いに向け、武器や防具を整えましょう。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(world).getNextStartedActivity());
        // The list is reopened, and the second area, opened earlier, can still be chosen.
        areas(world);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(2, started(world, WorldActivity.class).getIntExtra("area", 0));
    }

    private static CharSequence[] areas(WorldActivity world) {
        click(world, R.id.areaButton);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    @Test
    public void touristBureauSendsItsCountrysSpecialty() {
        // countryCd 4 is Korea, whose specialty is item 413.
        WorldTouristDivisionActivity gift = open(WorldTouristDivisionActivity.class, new Intent().putExtra("countryCd", 4));
        assertEquals("韓国の観光局から名産品が届きました", text(gift, R.id.titleTextView));
        click(gift, R.id.nextButton);
        assertTrue(user().isOwnedItem(413));
        assertEquals("キムチをもらいました！", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());
        // The gift adds one "12" village history row.
        assertEquals(1, user().getVillageHistory("12").size());
        click(gift, R.id.nextButton);
        started(gift, VillageActivity.class);
    }

    @Test
    public void recreatedScreensKeepTheirAreaAndTheTouristGiftIsGivenOnce() {
        // Recreated on area 2, the map still selects country 12, Australia.
        ActivityController<WorldActivity> world = Robolectric.buildActivity(WorldActivity.class, new Intent().putExtra("area", 2)).setup();
        world.recreate();
        frames();
        select(world.get(), 12);
        assertEquals("オーストラリア", text(world.get(), R.id.selectedCountryTextView));

        ActivityController<WorldTouristDivisionActivity> gift = Robolectric.buildActivity(WorldTouristDivisionActivity.class, new Intent().putExtra("countryCd", 4)).setup();
        // The first next click gives the gift. After recreation the second click only leaves, and
        // the "12" history still holds one row.
        click(gift.get(), R.id.nextButton);
        gift.recreate();
        assertEquals("韓国の観光局から名産品が届きました", text(gift.get(), R.id.titleTextView));
        click(gift.get(), R.id.nextButton);
        assertEquals(1, user().getVillageHistory("12").size());
        started(gift.get(), VillageActivity.class);
    }
}
