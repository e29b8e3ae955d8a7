/*
 * Checks each timed-event screen against the user database. The first next tap gives the screen's
 * items, writes one village history row of the screen's kind, and shows a result dialog and the
 * share layout. The second tap starts the village screen and finishes the event screen. Setup
 * stores a surname and prefecture "13", and the governor test expects the landmark item 282 + 13 =
 * 295 to follow from that. The helpers count held items by id range and read text views, so every
 * check goes through the same database and views the screens use.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** The screens the village's timed events open: the first tap gives, the next goes home. */
@RunWith(RobolectricTestRunner.class)
public class EventScreenTest {

    /**
     * Handles opened in setup: data answers getItem for item definitions, user holds what the
     * player owns and the village history.
     */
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
        prefs.edit().putString("myoji", "山田").putString("prefecture", "13").commit();
    }

    @Test
    public void eachGiftScreenGivesOnceThenReturnsToTheVillage() {
        // Each row gives the screen, an extra intent, a building id or 0, the lowest and highest
        // gifted item id, and the history kind; for example the farming row places two copies of
        // building 189, so two items between 344 and 345 are expected.
        gives(FarmingActivity.class, null, 189, 344, 345, "32");
        gives(FruitsActivity.class, null, 176, 363, 366, "31");
        gives(RiceActivity.class, null, 184, 371, 371, "30");
        gives(VegetableActivity.class, null, 183, 367, 370, "28");
        gives(WellActivity.class, null, 188, 343, 343, "28");
        gives(MlitActivity.class, null, 0, 352, 362, "25");
        gives(StockMarketActivity.class, null, 350, 346, 349, "27");
        // The tourist screen is opened with a prefectureCd extra and has no building, so exactly
        // one item 262 is expected.
        gives(TouristDivisionActivity.class, new Intent().putExtra("prefectureCd", 27), 0, 262, 262, "12");
        gives(VillagerActivity.class, null, 0, 196, 227, "15");

        // The Nobel team's technique is in use from the screen's opening; the tap tells of it.
        Activity comeOver = Robolectric.buildActivity(ComeOverActivity.class).setup().get();
        assertEquals(195, ((Map) user.getUsedItems().get(0)).get("item_id"));
        tap(comeOver);
        // Here the tap writes one kind 14 history row instead of giving an item.
        assertEquals(1, user.getVillageHistory("14").size());
        assertEquals(View.VISIBLE, comeOver.findViewById(R.id.tableLayout).getVisibility());
        returnsHome(comeOver);
    }

    @Test
    public void governmentPromotesAndGivesTheLandmarkAtGovernor() {
        Activity mayor = Robolectric.buildActivity(GovernmentActivity.class).setup().get();
        // Opening the screen, not the tap, is expected to leave officeRank at 1.
        assertEquals(1, prefs.getInt("officeRank", 0));
        tap(mayor);
        assertEquals("「町長」に任命されました！", comments(mayor));
        // The mayor appointment gives no item.
        assertEquals(0, user.getItems().size());
        assertEquals(View.VISIBLE, mayor.findViewById(R.id.tableLayout).getVisibility());
        returnsHome(mayor);

        // Rank 6 before opening makes this opening raise it to 7, the governor rank at which the
        // landmark is given.
        prefs.edit().putInt("officeRank", 6).commit();
        Activity governor = Robolectric.buildActivity(GovernmentActivity.class).setup().get();
        assertEquals(7, prefs.getInt("officeRank", 0));
        assertEquals("東京都知事", user.getOfficeRankHistory(7).get("office_rank_name"));
        tap(governor);
        // The landmark id is 282 plus the prefecture code stored in setup, here 282 + 13 = 295.
        String landmark = data.getItem(282 + 13).get("item_name").toString();
        assertTrue(user.isOwnedItem(295));
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("「東京都知事」に任命され、" + landmark + "を手に入れました！", text(result, R.id.messageTextView));
        // Closing the result dialog is expected to bring up a second alert titled with the
        // governor appointment.
        result.findViewById(R.id.okButton).performClick();
        assertEquals("知事に任命されました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        List<Map> history = user.getVillageHistory("13");
        // After both openings the kind 13 history has two rows, and the second carries the same
        // text as the result dialog.
        assertEquals(2, history.size());
        assertEquals(text(result, R.id.messageTextView), history.get(1).get("message"));
        returnsHome(governor);
    }

    /**
     * Opens the screen with copies of its building, taps once and checks the gift: one item of
     * [low, high] for each copy (one when there is no building), the history row of its kind, the
     * result dialog and the share bar.
     */
    private void gives(Class<? extends Activity> screen, Intent intent, int building, int low, int high, String kind) {
        // copies is the expected number of gifted items: two when two building copies are placed,
        // one when the screen has no building.
        int copies = 1;
        if (building != 0) {
            copies = 2;
            user.insertBuilding(data.getItem(building), 0, 0);
            user.insertBuilding(data.getItem(building), 1, 0);
        }
        // Counts are taken before opening, so items already held, including those given by earlier
        // rows of the same test, are not counted.
        int before = count(low, high);
        int rows = user.getVillageHistory(kind).size();
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        tap(activity);

        // The screen's simple name labels a failure, so the failing row can be told apart.
        assertEquals(screen.getSimpleName(), copies, count(low, high) - before);
        List<Map> history = user.getVillageHistory(kind);
        assertEquals(rows + 1, history.size());
        // The new row is read at the old size, so the history list is expected to keep the newest
        // row last.
        String said = history.get(rows).get("message").toString();
        assertEquals(said, comments(activity));
        // The dialog text is expected to be the end of the history message, not all of it.
        assertTrue(said.endsWith(text(ShadowDialog.getLatestDialog(), R.id.messageTextView)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tableLayout).getVisibility());
        assertEquals("OK", ((Button) activity.findViewById(R.id.nextButton)).getText().toString());
        returnsHome(activity);
    }

    /**
     * Sums item_count rather than rows over held items whose id lies in low..high inclusive; one
     * row holding 2 units counts as 2.
     */
    private int count(int low, int high) {
        int count = 0;
        for (Map item : (List<Map>) user.getItems()) {
            int id = (Integer) item.get("item_id");
            count += id >= low && id <= high ? (Integer) item.get("item_count") : 0;
        }
        return count;
    }

    /**
     * The second tap must both start the village screen and finish this one.
     */
    private void returnsHome(Activity activity) {
        tap(activity);
        assertEquals(VillageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Both the gift tap and the return tap press nextButton.
     */
    private static void tap(Activity activity) {
        activity.findViewById(R.id.nextButton).performClick();
    }

    private static String comments(Activity activity) {
        return ((TextView) activity.findViewById(R.id.commentsTextView)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
