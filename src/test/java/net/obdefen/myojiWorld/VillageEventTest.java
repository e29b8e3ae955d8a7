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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.obdefen.util.string.IneCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The timed events of VillageActivity.update(). The app's classes are instrumented so that their
 * System.currentTimeMillis() reads Robolectric's clock (SystemClock), which a test sets to a chosen
 * day; the login bonus's day of month reads java.util.Calendar, the JVM's own clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.obdefen.myojiWorld")
public class VillageEventTest {

    static final long MIN = 60_000L, DAY = 24 * 60 * MIN;
    static final String[] CLOCKS = {"battleTime", "visitTime", "governmentTime", "godTime", "comeOverTime",
            "touristDivisionTime", "worldTouristDivisionTime", "railwayTime", "mlitTime", "stockMarketTime",
            "researchTime", "fruitsTime", "riceTime", "vegetableTime", "wellTime", "farmingTime",
            "lastCommingUpTime", "evalDialogTime"};

    Application app;
    SharedPreferences prefs;
    MyojiWorldData data;
    MyojiWorldUserData user;

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.prefs_name), 0);
        data = MyojiWorldData.getInstance(app, app.getAssets());
        user = MyojiWorldUserData.getInstance(app, app.getAssets());
        prefs.edit().putString("myoji", "山田").putString("prefecture", "13").putString("sex", "0").commit();
        user.insertResident("山田", 2, "1", "0", "1");
        day(2026, 3, 4);
    }

    @Test
    public void eachDueEventLeadsToItsScreen() {
        reaches("村に窃盗団が現れました", BattleActivity.class, "battleTime");
        reaches("政府から使者が来ました", GovernmentActivity.class, "governmentTime");
        reaches("神様が現れました", GodActivity.class, "godTime");
        reaches("ノーベル賞技術団がやってきました", ComeOverActivity.class, "comeOverTime");

        prefs.edit().putInt("officeRank", 7).commit();
        int prefectureCd = reaches(".+の観光課から名産品が届きました", TouristDivisionActivity.class, "touristDivisionTime")
                .getIntExtra("prefectureCd", 0);
        assertTrue(prefectureCd >= 1 && prefectureCd <= 47 && prefectureCd != 13);

        prefs.edit().putInt("officeRank", 8).commit();
        int countryCd = reaches(".+の観光局から名産品が届きました", WorldTouristDivisionActivity.class, "worldTouristDivisionTime")
                .getIntExtra("countryCd", 0);
        assertTrue(countryCd >= 1 && countryCd <= 11);
        assertFalse("0".equals(data.getCountry(countryCd).get("tourist_item_id").toString()));

        prefs.edit().putInt("officeRank", 7).commit();
        user.insertResident("鈴木", 498, "4", "1", "0");
        reaches("鉄道会社が鉄道を敷設したいとやってきました", RailwayActivity.class, "railwayTime");
        user.insertResident("鈴木", 200, "4", "1", "0");
        reaches("国土交通省が国道を通したいとやってきました", MlitActivity.class, "mlitTime");
        user.insertBuilding(data.getItem(350), 0, 0);
        reaches("証券取引所の使者がやってきました", StockMarketActivity.class, "stockMarketTime");

        // The produce visitors: 20260304 % 7 == 1 is the orchard's day; without an orchard nobody comes.
        String[] produce = {"fruitsTime", "riceTime", "vegetableTime", "wellTime", "farmingTime"};
        int[] others = {184, 183, 188, 189};
        for (int i = 0; i < others.length; i++) {
            user.insertBuilding(data.getItem(others[i]), i, 1);
        }
        SharedPreferences.Editor editor = quiet();
        for (String clock : produce) {
            editor.putLong(clock, now() - 7 * DAY);
        }
        VillageActivity village = open(editor);
        tick(village);
        assertNull(shown());
        assertFalse(village.isEvent);
        user.insertBuilding(data.getItem(176), 0, 2);
        tick(village);
        ok(shown());
        assertEquals(FruitsActivity.class.getName(), shadowOf(village).getNextStartedActivity().getComponent().getClassName());

        int[] days = {5, 6, 8, 9};
        Class<?>[] screens = {RiceActivity.class, VegetableActivity.class, WellActivity.class, FarmingActivity.class};
        for (int i = 0; i < days.length; i++) {
            day(2026, 3, days[i]);
            reaches("村人が訪ねてきました", screens[i], produce[i + 1], produce);
        }
    }

    @Test
    public void visitingFamilyLeavesJoinsOrWaitsForItsHouse() {
        user.insertResident("山田", 7, "1", "0", "1");
        IneCrypt.setInePoints(app, 1000);
        VillageActivity village = open(quiet().putLong("visitTime", now() - 21 * MIN));

        tick(village);
        AlertDialog offer = shown();
        assertTrue(message(offer).matches("隣村から.+家1人がやってきました。村に住みたいと言っています。どうしますか？"));
        press(offer, "断る");
        assertTrue(message(shown()).endsWith("家はトボトボ帰っていきました"));
        ok(shown());
        assertFalse(village.isEvent);
        assertTrue(justNow(prefs.getLong("visitTime", 0)));
        assertEquals(9, user.getPopulation());

        later(21 * MIN);
        tick(village);
        press(shown(), "村人にする");
        assertTrue(message(shown()).endsWith("家が村に加わりました!"));
        ok(shown());
        assertEquals(10, user.getPopulation());
        assertEquals(1, user.getVillageHistory("16").size());

        // The village is full now: the next family waits for a small house (500 diamonds).
        later(21 * MIN);
        tick(village);
        press(shown(), "村人にする");
        AlertDialog house = shown();
        assertEquals("家が足りないため、村人にできません。今すぐ" + data.getItem(90).get("item_name") + "(500ダイヤ)を建てますか？", message(house));
        press(house, "建てる");
        assertEquals(10, user.getPopulation());
        Button put = village.findViewById(R.id.putButton);
        assertEquals(View.VISIBLE, put.getVisibility());
        float density = village.getResources().getDisplayMetrics().density;
        village.villageView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160 * density, 48 * density, 0));
        put.performClick();
        idle();
        assertEquals(2, user.getBuildingCount(90));
        assertEquals(500, IneCrypt.getInePoints(app));
        assertEquals(11, user.getPopulation());
        assertTrue(message(shown()).endsWith("家が村に加わりました!"));
    }

    @Test
    public void revoltCostsDiamondsAndPeople() {
        user.insertResident("田中", 6, "4", "1", "0");
        IneCrypt.setInePoints(app, 100);
        VillageActivity village = open(quiet().putLong("lastCommingUpTime", now() - 4 * DAY - MIN));

        tick(village);
        assertEquals("村で田中家が反乱を起こしました", message(shown()));
        ok(shown());
        Matcher loss = Pattern.compile("反乱によって、(\\d+)ダイヤ、人口(\\d+)人減りました。").matcher(message(shown()));
        assertTrue(loss.matches());
        ok(shown());
        int dia = Integer.parseInt(loss.group(1)), people = Integer.parseInt(loss.group(2));
        assertTrue(dia >= 10 && dia <= 99 && people >= 1 && people <= 4);
        assertEquals(100 - dia, IneCrypt.getInePoints(app));
        assertEquals(8 - people, user.getPopulation());
        assertEquals(1, user.getVillageHistory("24").size());
        assertTrue(justNow(prefs.getLong("lastCommingUpTime", 0) + 155520000L));
        assertFalse(village.isEvent);
    }

    /** A town office (役場, 20%) brings the envoy 20% of the 4-day wait sooner: after 3.2 days. */
    @Test
    public void townOfficeShortensTheEnvoysWaitByItsShare() {
        user.insertBuilding(data.getItem(109), 0, 0);
        VillageActivity village = open(quiet().putLong("governmentTime", now() - 3 * DAY));
        tick(village);
        assertNull(shown());

        later(6 * 60 * MIN);
        tick(village);
        assertEquals("政府から使者が来ました", message(shown()));
    }

    /**
     * Review prompt, research lab, login bonus and daily villager are due at once: they come one a
     * tick in that order, each releasing the village, and a due revolt with no family able to
     * revolt holds none of them up.
     */
    @Test
    public void eventsOnTheVillageComeInTurn() {
        day(2026, 3, 5);
        int date = 20260305;
        user.insertResident("佐藤", 4, "4", "1", "0");
        user.insertBuilding(data.getItem(598), 0, 0);
        user.insertBuilding(data.getItem(598), 1, 0);
        user.insertBuilding(data.getItem(107), 2, 0);
        prefs.edit().putString("spouseKind", "4").commit();
        VillageActivity village = open(quiet().putLong("evalDialogTime", now() - 31 * DAY)
                .putLong("researchTime", now() - 8 * DAY).putLong("lastCommingUpTime", now() - 5 * DAY)
                .putInt("loginBonusDateAP", date * 10 - 1).putInt("loginBonusDate", date - 1));

        tick(village);
        assertNull(shown());
        assertFalse(village.isEvent);
        assertTrue(justNow(prefs.getLong("evalDialogTime", 0)));

        tick(village);
        Dialog lab = ShadowDialog.getLatestDialog();
        assertEquals("魔法の粉ができました！", ((TextView) lab.findViewById(R.id.titleTextView)).getText().toString());
        int powders = 0;
        for (Map item : (List<Map>) user.getItems()) {
            int id = (Integer) item.get("item_id");
            powders += id >= 594 && id <= 597 ? (Integer) item.get("item_count") : 0;
        }
        assertEquals(2, powders);
        assertEquals(1, user.getVillageHistory("43").size());
        lab.findViewById(R.id.okButton).performClick();
        assertFalse(village.isEvent);

        tick(village);
        int dayOfMonth = Calendar.getInstance().get(Calendar.DATE);
        int bonus = dayOfMonth == 1 || dayOfMonth == 15 ? 3000 : 500;
        AlertDialog login = shown();
        assertEquals((bonus == 3000 ? "スペシャルログイン特典" : "ログイン特典") + bonus + "ダイヤをプレゼントいたしました！村の施設で100ダイヤを生産しました！", message(login));
        assertEquals(bonus + 100, IneCrypt.getInePoints(app));
        ok(login);
        assertEquals("財テク系伴侶から100ダイヤもらいました", message(shown()));
        assertEquals(bonus + 200, IneCrypt.getInePoints(app));
        assertEquals(2, user.getDiaUseHistory().size());
        ok(shown());

        tick(village);
        assertEquals("村人が訪ねてきました", message(shown()));
        ok(shown());
        assertEquals(VillagerActivity.class.getName(), shadowOf(village).getNextStartedActivity().getComponent().getClassName());
        assertEquals(date, prefs.getInt("loginBonusDate", 0));
    }

    /** Opens the village with the given clocks due, lets one tick pass and confirms the dialog. */
    private Intent reaches(String message, Class<?> screen, String clock, String... alsoDue) {
        SharedPreferences.Editor editor = quiet().putLong(clock, now() - 31 * DAY);
        for (String other : alsoDue) {
            editor.putLong(other, now() - 31 * DAY);
        }
        VillageActivity village = open(editor);
        tick(village);
        AlertDialog dialog = shown();
        assertTrue(message(dialog), message(dialog).matches(message));
        ok(dialog);
        Intent next = shadowOf(village).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(village.isFinishing());
        assertTrue(justNow(prefs.getLong(clock, 0)));
        return next;
    }

    /** Every event waits: its clock set a day ahead, today's bonuses given. */
    private SharedPreferences.Editor quiet() {
        int date = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(now())));
        SharedPreferences.Editor editor = prefs.edit().putLong("lastBootTime", now() - DAY)
                .putInt("loginBonusDateAP", date * 10 + 1).putInt("loginBonusDate", date);
        for (String clock : CLOCKS) {
            editor.putLong(clock, now() + DAY);
        }
        return editor;
    }

    private VillageActivity open(SharedPreferences.Editor editor) {
        editor.commit();
        ActivityController<VillageActivity> controller = Robolectric.buildActivity(VillageActivity.class).create();
        VillageActivity village = controller.get();
        // The test beats the timer's time itself (tick), so none of its own beats may come between.
        village.mTimer.cancel();
        village.mHandler.removeCallbacksAndMessages(null);
        controller.start().postCreate(null).resume().visible();
        return village;
    }

    /** One beat of the village's timer. */
    private void tick(VillageActivity village) {
        village.timerTask.run();
        idle();
    }

    private static void day(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, 9, 0);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
    }

    private static void later(long millis) {
        SystemClock.setCurrentTimeMillis(now() + millis);
    }

    /** The app's System.currentTimeMillis() under the instrumentation. */
    private static long now() {
        return SystemClock.uptimeMillis();
    }

    /** Within the last second: the looper's work moves Robolectric's clock on by some milliseconds. */
    private static boolean justNow(long time) {
        return time <= now() && time > now() - 1000;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void ok(AlertDialog dialog) {
        press(dialog, "OK");
    }

    private static void press(AlertDialog dialog, String label) {
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (label.equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                idle();
                return;
            }
        }
        fail("no button " + label);
    }
}
