/*
 * Robolectric tests of VillageDetailActivity, the screen the village menu opens. They check the
 * figures, the history list and the way on to rare items, that the banner is found again after a
 * restart, and that a link click made offline is stored once. registered() seeds the user database
 * and prefs so that no timed event interrupts the screens. next() checks which screen was started
 * and builds it from that intent.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VillageDetailTest {

    /** A registered player 佐藤 (2 people) with no event due; the caller may change prefs before village(). */
    static SharedPreferences.Editor registered() {
        // Every event clock is set to now, so none is due; lastBootTime is an hour in the past.
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // This one family of 2 makes the expected population of 2.
        userData().insertResident("佐藤", 2, "1", "0", "1");
        userData().insertVillageHistory("佐藤村が作られました", "1");
        // The login bonus dates are set to Integer.MAX_VALUE, which is larger than any yyyyMMdd
        // value.
        SharedPreferences.Editor editor = app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
                .putString("myoji", "佐藤").putString("sex", "0").putLong("lastBootTime", now - 3600000L)
                .putLong("evalDialogTime", now).putLong("battleTime", now).putLong("visitTime", now)
                .putLong("godTime", now).putLong("lastCommingUpTime", now)
                .putInt("loginBonusDateAP", Integer.MAX_VALUE).putInt("loginBonusDate", Integer.MAX_VALUE);
        editor.commit();
        // The editor has already been committed; a caller that changes it must commit again.
        return editor;
    }

    static MyojiWorldUserData userData() {
        // The instance is shared across the app, so rows inserted through one call are seen by the
        // next.
        return MyojiWorldUserData.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getAssets());
    }

    static VillageActivity village() {
        return Robolectric.buildActivity(VillageActivity.class).setup().get();
    }

    /** Builds the screen that the activity started last, checking that it is the expected one. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // This fails with a clear message if another screen, or an implicit intent with no
        // component, was started.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built with the started intent, so it receives that intent's extras.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
    }

    @Test
    public void villageButtonShowsFiguresHistoryAndWayToRareItems() {
        registered();
        VillageActivity village = village();

        village.findViewById(R.id.menuVillageImageButton).performClick();
        VillageDetailActivity detail = next(village, VillageDetailActivity.class);

        String figures = ((TextView) detail.findViewById(R.id.detailTextView)).getText().toString();
        assertTrue(figures, figures.contains("人口:2人(最大10人)"));
        assertTrue(figures, figures.contains("家:1軒"));
        // The national count is formatted with thousands separators and a rank for the stored
        // surname.
        assertTrue(figures, figures.contains("全国の佐藤さん:約1,900,000人(1位)"));
        ListView history = detail.findViewById(R.id.listView);
        // The list has one row for each history record, the seeded one included.
        assertEquals(userData().getVillageHistory().size(), history.getAdapter().getCount());
        TextView message = history.getAdapter().getView(0, null, history).findViewById(R.id.nameTextView);
        // Row 0 is expected to be the seeded creation message.
        assertEquals("佐藤村が作られました", message.getText().toString());

        detail.findViewById(R.id.rareItemButton).performClick();
        next(detail, ItemRareActivity.class);
    }

    @Test
    public void theBannerIsFoundAgainWhenTheScreenStartsAgain() {
        registered();
        ActivityController<VillageDetailActivity> controller = Robolectric.buildActivity(VillageDetailActivity.class).setup();
        // After a full pause, stop, restart and resume cycle, adView must be set again.
        controller.pause().stop().restart().resume();
        assertNotNull(controller.get().adView);
    }

    @Test
    public void aLinkClickOfflineIsStoredOnce() throws Exception {
        registered();
        VillageDetailActivity detail = Robolectric.buildActivity(VillageDetailActivity.class).setup().get();
        // With no active network info, the app treats the device as offline.
        shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        detail.buttonLinkClick("link");
        // The click is written to a temporary table off the main thread, so the test waits until a
        // row appears.
        Start.waitFor(() -> userData().buttonLinkAccessTemp().size() > 0);
        RankingTest.settle();
        // After settling there is still exactly one row, so the click is not stored a second time.
        assertEquals(1, userData().buttonLinkAccessTemp().size());
    }
}
