/*
 * Tests that step VillageActivity's timer by hand to fire its timed events one at a time. open()
 * builds the activity with its own timer stopped. quiet() pushes every clock a day ahead, and a
 * test then moves one clock into the past to make that event due. tick() runs a single beat, and
 * the dialog that follows is read with shown and message and answered with press or ok. dayWhere
 * picks a calendar day by shifting the JVM's default time zone, and tearDown puts the zone back.
 * All helpers share the prefs and the two data singletons set in setUp.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.obdefen.util.string.IneCrypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The timed events of VillageActivity.update(). The app reads the JVM's clock (its classes are not
 * instrumented, so Robolectric's SystemClock does not reach it): the event clocks are set in the
 * prefs against that clock, and a day is chosen by shifting the default time zone, which the
 * app's day, weekday and hour come from.
 */
@RunWith(RobolectricTestRunner.class)
public class VillageEventTest {

    /**
     * One minute and one day in milliseconds, the units all the clocks are set in.
     */
    static final long MIN = 60_000L, DAY = 24 * 60 * MIN;
    /**
     * quiet() pushes every clock named here a day into the future, so an event can only come from
     * a clock a test sets on purpose.
     */
    static final String[] CLOCKS = {"battleTime", "visitTime", "governmentTime", "godTime", "comeOverTime",
            "touristDivisionTime", "worldTouristDivisionTime", "railwayTime", "mlitTime", "stockMarketTime",
            "researchTime", "fruitsTime", "riceTime", "vegetableTime", "wellTime", "farmingTime",
            "lastCommingUpTime", "evalDialogTime"};

    Application app;
    TimeZone zone;
    SharedPreferences prefs;
    /**
     * Game data for reading items and countries, and the player's own database for residents,
     * buildings and history.
     */
    MyojiWorldData data;
    MyojiWorldUserData user;

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.prefs_name), 0);
        data = MyojiWorldData.getInstance(app, app.getAssets());
        user = MyojiWorldUserData.getInstance(app, app.getAssets());
        // The base player: prefecture 13 and sex "0".
        prefs.edit().putString("myoji", "山田").putString("prefecture", "13").putString("sex", "0").commit();
        // The starting family of 2; later inserts add to it, for example 7 more gives the
        // population of 9 in the visiting test.
        user.insertResident("山田", 2, "1", "0", "1");
        // dayWhere changes the JVM's default zone, so the original is kept to restore it later.
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        // Restoring the zone stops a shifted day from leaking into other tests in the same JVM.
        TimeZone.setDefault(zone);
    }

    @Test
    public void eachDueEventLeadsToItsScreen() {
        reaches("村に窃盗団が現れました", BattleActivity.class, "battleTime");
        reaches("政府から使者が来ました", GovernmentActivity.class, "governmentTime");
        reaches("神様が現れました", GodActivity.class, "godTime");
        reaches("ノーベル賞技術団がやってきました", ComeOverActivity.class, "comeOverTime");

        prefs.edit().putInt("officeRank", 7).commit();
        // With officeRank 7 stored, the prefecture chosen lies in 1 to 47 and is never the
        // player's own 13.
        int prefectureCd = reaches(".+の観光課から名産品が届きました", TouristDivisionActivity.class, "touristDivisionTime")
                .getIntExtra("prefectureCd", 0);
        assertTrue(prefectureCd >= 1 && prefectureCd <= 47 && prefectureCd != 13);

        prefs.edit().putInt("officeRank", 8).commit();
        int countryCd = reaches(".+の観光局から名産品が届きました", WorldTouristDivisionActivity.class, "worldTouristDivisionTime")
                .getIntExtra("countryCd", 0);
        assertTrue(countryCd >= 1 && countryCd <= 11);
        // The country chosen has a tourist item whose id is not "0".
        assertFalse("0".equals(data.getCountry(countryCd).get("tourist_item_id").toString()));

        prefs.edit().putInt("officeRank", 7).commit();
        // 498 more residents bring the population to 500 before the railway event; 200 more then
        // make 700 before the national road event.
        user.insertResident("鈴木", 498, "4", "1", "0");
        reaches("鉄道会社が鉄道を敷設したいとやってきました", RailwayActivity.class, "railwayTime");
        user.insertResident("鈴木", 200, "4", "1", "0");
        reaches("国土交通省が国道を通したいとやってきました", MlitActivity.class, "mlitTime");
        user.insertBuilding(data.getItem(350), 0, 0);
        reaches("証券取引所の使者がやってきました", StockMarketActivity.class, "stockMarketTime");

        // The produce visitors: yyyyMMdd % 7 == 1 is the orchard's day; without an orchard nobody comes.
        dayWhere(date -> date % 7 == 1);
        String[] produce = {"fruitsTime", "riceTime", "vegetableTime", "wellTime", "farmingTime"};
        // Four buildings are placed on row 1, and none of them on its own brings a visitor on this
        // day.
        int[] others = {184, 183, 188, 189};
        for (int i = 0; i < others.length; i++) {
            user.insertBuilding(data.getItem(others[i]), i, 1);
        }
        SharedPreferences.Editor editor = quiet();
        // All produce clocks are a week overdue, so only the day's rule decides which visitor
        // comes.
        for (String clock : produce) {
            editor.putLong(clock, now() - 7 * DAY);
        }
        VillageActivity village = open(editor);
        tick(village);
        // With no visitor due, nothing is shown and the village does not enter the event state.
        assertNull(shown());
        assertFalse(village.isEvent);
        // Once building 176 is placed at column 0, row 2, the next tick brings the visitor that
        // leads to FruitsActivity.
        user.insertBuilding(data.getItem(176), 0, 2);
        tick(village);
        ok(shown());
        assertEquals(FruitsActivity.class.getName(), shadowOf(village).getNextStartedActivity().getComponent().getClassName());

        // These remainders of yyyyMMdd % 7 go with the four screens and with produce[i + 1],
        // matched by index.
        int[] weekdays = {2, 3, 5, 6};
        Class<?>[] screens = {RiceActivity.class, VegetableActivity.class, WellActivity.class, FarmingActivity.class};
        for (int i = 0; i < weekdays.length; i++) {
            int weekday = weekdays[i];
            dayWhere(date -> date % 7 == weekday);
            // Every produce clock is due, yet only the visitor for that day's remainder is
            // expected.
            reaches("村人が訪ねてきました", screens[i], produce[i + 1], produce);
        }
    }

    @Test
    public void visitingFamilyLeavesJoinsOrWaitsForItsHouse() {
        user.insertResident("山田", 7, "1", "0", "1");
        // 1000 diamonds are enough for the 500-diamond house later in this test.
        IneCrypt.setInePoints(app, 1000);
        VillageActivity village = visit();
        AlertDialog offer = shown();
        assertTrue(message(offer).matches("隣村から.+家1人がやってきました。村に住みたいと言っています。どうしますか？"));
        // Declining sends the family home, resets visitTime to now and leaves the population at 9.
        press(offer, "断る");
        assertTrue(message(shown()).endsWith("家はトボトボ帰っていきました"));
        ok(shown());
        assertFalse(village.isEvent);
        assertTrue(justNow(prefs.getLong("visitTime", 0)));
        assertEquals(9, user.getPopulation());

        visit();
        // Accepting brings the population to 10 and writes one history record of kind "16".
        press(shown(), "村人にする");
        assertTrue(message(shown()).endsWith("家が村に加わりました!"));
        ok(shown());
        assertEquals(10, user.getPopulation());
        assertEquals(1, user.getVillageHistory("16").size());

        // The village is full now: the next family waits for a small house (500 diamonds).
        village = visit();
        press(shown(), "村人にする");
        AlertDialog house = shown();
        assertEquals("家が足りないため、村人にできません。今すぐ" + data.getItem(90).get("item_name") + "(500ダイヤ)を建てますか？", message(house));
        // Agreeing to build does not add the family yet; the put button appears so a spot can be
        // chosen.
        press(house, "建てる");
        assertEquals(10, user.getPopulation());
        Button put = village.findViewById(R.id.putButton);
        assertEquals(View.VISIBLE, put.getVisibility());
        float density = village.getResources().getDisplayMetrics().density;
        // The tap is given in pixels, scaled from 160 by 48 dp by the density, so it lands on the
        // same spot on any screen.
        village.villageView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160 * density, 48 * density, 0));
        put.performClick();
        // Idling lets the placement and the join that follows it finish.
        idle();
        assertEquals(2, user.getBuildingCount(90));
        // Paying for the house takes 500 of the 1000 diamonds, which leaves 500.
        assertEquals(500, IneCrypt.getInePoints(app));
        assertEquals(11, user.getPopulation());
        assertTrue(message(shown()).endsWith("家が村に加わりました!"));
    }

    @Test
    public void revoltCostsDiamondsAndPeople() {
        // A family of 6 brings the population to 8 before the revolt.
        user.insertResident("田中", 6, "4", "1", "0");
        IneCrypt.setInePoints(app, 100);
        // The revolt clock is set a minute more than 4 days in the past.
        VillageActivity village = open(quiet().putLong("lastCommingUpTime", now() - 4 * DAY - MIN));

        tick(village);
        assertEquals("村で田中家が反乱を起こしました", message(shown()));
        ok(shown());
        Matcher loss = Pattern.compile("反乱によって、(\\d+)ダイヤ、人口(\\d+)人減りました。").matcher(message(shown()));
        assertTrue(loss.matches());
        ok(shown());
        int dia = Integer.parseInt(loss.group(1)), people = Integer.parseInt(loss.group(2));
        // The loss lies between 10 and 99 diamonds and between 1 and 4 people: for example 37 and
        // 2 leave 63 diamonds and 6 people.
        assertTrue(dia >= 10 && dia <= 99 && people >= 1 && people <= 4);
        assertEquals(100 - dia, IneCrypt.getInePoints(app));
        assertEquals(8 - people, user.getPopulation());
        assertEquals(1, user.getVillageHistory("24").size());
        // The revolt clock is rewritten to 155520000 ms before now, not to now.
        assertTrue(justNow(prefs.getLong("lastCommingUpTime", 0) + 155520000L));
        assertFalse(village.isEvent);
    }

    /** A town office (役場, 20%) brings the envoy 20% of the 4-day wait sooner: after 3.2 days. */
    @Test
    public void townOfficeShortensTheEnvoysWaitByItsShare() {
        user.insertBuilding(data.getItem(109), 0, 0);
        // Three days is under the shortened 3.2 days, so no envoy comes.
        tick(open(quiet().putLong("governmentTime", now() - 3 * DAY)));
        assertNull(shown());

        // Three days and six hours is past the 3 days 4.8 hours, so the envoy comes.
        tick(open(quiet().putLong("governmentTime", now() - 3 * DAY - 6 * 60 * MIN)));
        assertEquals("政府から使者が来ました", message(shown()));
    }

    /**
     * Review prompt, research lab, login bonus and daily villager are due at once: they come one a
     * tick in that order, each releasing the village, and a due revolt with no family able to
     * revolt holds none of them up.
     */
    @Test
    public void eventsOnTheVillageComeInTurn() {
        // The chosen date is divisible by 3, and its yyyyMMdd value is used to make the login
        // bonus due.
        int date = dayWhere(day -> day % 3 == 0);
        user.insertResident("佐藤", 4, "4", "1", "0");
        user.insertBuilding(data.getItem(598), 0, 0);
        user.insertBuilding(data.getItem(598), 1, 0);
        user.insertBuilding(data.getItem(107), 2, 0);
        // spouseKind "4" is the spouse whose gift of 100 diamonds follows the login bonus.
        prefs.edit().putString("spouseKind", "4").commit();
        // Setting the bonus dates one below today's, d*10-1 and d-1, makes both due; the review
        // prompt is 31 days overdue, the lab 8 days and the revolt 5 days.
        VillageActivity village = open(quiet().putLong("evalDialogTime", now() - 31 * DAY)
                .putLong("researchTime", now() - 8 * DAY).putLong("lastCommingUpTime", now() - 5 * DAY)
                .putInt("loginBonusDateAP", date * 10 - 1).putInt("loginBonusDate", date - 1));

        // The first tick handles the review prompt: no alert is left showing, and evalDialogTime
        // is reset to now.
        tick(village);
        assertNull(shown());
        assertFalse(village.isEvent);
        assertTrue(justNow(prefs.getLong("evalDialogTime", 0)));

        tick(village);
        // The lab's result is a custom Dialog rather than an AlertDialog, so it is read through
        // ShadowDialog.
        Dialog lab = ShadowDialog.getLatestDialog();
        assertEquals("魔法の粉ができました！", ((TextView) lab.findViewById(R.id.titleTextView)).getText().toString());
        int powders = 0;
        // The counts of items 594 to 597 are added up, and the total is expected to be 2.
        for (Map item : (List<Map>) user.getItems()) {
            int id = (Integer) item.get("item_id");
            powders += id >= 594 && id <= 597 ? (Integer) item.get("item_count") : 0;
        }
        assertEquals(2, powders);
        assertEquals(1, user.getVillageHistory("43").size());
        lab.findViewById(R.id.okButton).performClick();
        assertFalse(village.isEvent);

        tick(village);
        // The bonus is 3000 on the 1st or 15th and 500 otherwise; the facilities add 100 and the
        // spouse 100 more, so 500 becomes 600 and then 700.
        int bonus = date % 100 == 1 || date % 100 == 15 ? 3000 : 500;
        AlertDialog login = shown();
        assertEquals((bonus == 3000 ? "スペシャルログイン特典" : "ログイン特典") + bonus + "ダイヤをプレゼントいたしました！村の施設で100ダイヤを生産しました！", message(login));
        assertEquals(bonus + 100, IneCrypt.getInePoints(app));
        ok(login);
        assertEquals("財テク系伴侶から100ダイヤもらいました", message(shown()));
        assertEquals(bonus + 200, IneCrypt.getInePoints(app));
        // The two diamond history rows are expected here.
        assertEquals(2, user.getDiaUseHistory().size());
        ok(shown());

        tick(village);
        assertEquals("村人が訪ねてきました", message(shown()));
        ok(shown());
        assertEquals(VillagerActivity.class.getName(), shadowOf(village).getNextStartedActivity().getComponent().getClassName());
        // Once the daily villager has come, loginBonusDate holds today's date.
        assertEquals(date, prefs.getInt("loginBonusDate", 0));
    }

    @Test
    public void loginBonusIs3000OnThe1stAnd15th() {
        int date = dayWhere(day -> day % 100 == 1 || day % 100 == 15);
        // Only the AP bonus date is made due, so the message holds the bonus alone and the balance
        // is exactly 3000.
        tick(open(quiet().putInt("loginBonusDateAP", date * 10 - 1)));
        assertEquals("スペシャルログイン特典3000ダイヤをプレゼントいたしました！", message(shown()));
        assertEquals(3000, IneCrypt.getInePoints(app));
    }

    /** Opens the village with the given clocks due, lets one tick pass and confirms the dialog. */
    private Intent reaches(String message, Class<?> screen, String clock, String... alsoDue) {
        // The chosen clocks are set 31 days overdue; any clock not named stays a day ahead from
        // quiet().
        SharedPreferences.Editor editor = quiet().putLong(clock, now() - 31 * DAY);
        for (String other : alsoDue) {
            editor.putLong(other, now() - 31 * DAY);
        }
        VillageActivity village = open(editor);
        tick(village);
        AlertDialog dialog = shown();
        // The expected message is a regex, so names chosen at random can be matched with .+.
        assertTrue(message(dialog), message(dialog).matches(message));
        ok(dialog);
        Intent next = shadowOf(village).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Going to the event's screen finishes the village, and that event's clock is reset to
        // now.
        assertTrue(village.isFinishing());
        assertTrue(justNow(prefs.getLong(clock, 0)));
        return next;
    }

    /** Every event waits: its clock set a day ahead, today's bonuses given. */
    private SharedPreferences.Editor quiet() {
        // The date is formatted in the default zone, so once dayWhere has shifted it, this is the
        // shifted day.
        int date = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(now())));
        // For date d, the AP bonus date is d*10+1 and the bonus date is d, which marks both as
        // already given today.
        SharedPreferences.Editor editor = prefs.edit().putLong("lastBootTime", now() - DAY)
                .putInt("loginBonusDateAP", date * 10 + 1).putInt("loginBonusDate", date);
        for (String clock : CLOCKS) {
            editor.putLong(clock, now() + DAY);
        }
        return editor;
    }

    /** A visiting family's offer, on a new visit to the village. */
    private VillageActivity visit() {
        // A visitTime 21 minutes in the past is enough to make the visiting family due.
        VillageActivity village = open(quiet().putLong("visitTime", now() - 21 * MIN));
        tick(village);
        return village;
    }

    private VillageActivity open(SharedPreferences.Editor editor) {
        editor.commit();
        // Only create runs here, so the timer can be stopped before the rest of the lifecycle
        // starts it working.
        ActivityController<VillageActivity> controller = Robolectric.buildActivity(VillageActivity.class).create();
        VillageActivity village = controller.get();
        // The test beats the timer's time itself (tick), so none of its own beats may come between.
        village.mTimer.cancel();
        // Any beats already posted to the handler are dropped as well.
        village.mHandler.removeCallbacksAndMessages(null);
        controller.start().postCreate(null).resume().visible();
        return village;
    }

    /** One beat of the village's timer. */
    private void tick(VillageActivity village) {
        // The beat runs on the test thread; idling then delivers whatever it posted to the main
        // looper.
        village.timerTask.run();
        idle();
    }

    /**
     * Makes the app's local time 09:00 of the first day from today on whose yyyyMMdd the rule
     * takes, by a time zone that far ahead (at most 20 days: the offset is an int of millis).
     */
    private static int dayWhere(IntPredicate rule) {
        long now = now();
        // A UTC calendar at 09:00 today, moved forward one day per loop.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        for (int i = 0; i < 20; i++, day.add(Calendar.DATE, 1)) {
            // Calendar months start at 0, hence the +1 when building yyyyMMdd.
            int date = day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DATE);
            if (rule.test(date)) {
                // The offset is the target 09:00 UTC minus now, so local now reads 09:00 of that
                // day; an int of millis tops out near 24.8 days, hence the 20-day limit.
                TimeZone.setDefault(new SimpleTimeZone((int) (day.getTimeInMillis() - now), "village"));
                return date;
            }
        }
        throw new AssertionError("no such day");
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** Within the last minute. */
    private static boolean justNow(long time) {
        // The time must be at most now and strictly later than one minute ago.
        return time <= now() && time > now() - MIN;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed counts as none shown.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void ok(AlertDialog dialog) {
        press(dialog, "OK");
    }

    private static void press(AlertDialog dialog, String label) {
        // Each of the three buttons is searched by its label.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (label.equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                // Idling runs the work the click posted before the next check.
                idle();
                return;
            }
        }
        fail("no button " + label);
    }
}
