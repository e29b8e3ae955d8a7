/*
 * Robolectric tests of VillageActivity's dialogs and navigation: the mining and office-rank
 * history dialogs, the back key on menus, the buttons that start other screens, the office-rank
 * gates on the stages, and the share and other-games buttons of VillagerActivity and
 * VillageActivity. Started screens are read from the shadow's next started intent. message() reads
 * the newest AlertDialog's message, then closes it with the negative button. Office-rank and
 * village history rows are written straight into the database through getWritableDatabase(), so
 * worldArea() can try each rank and time without the game promoting the player.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

/** The village's history dialogs, its menus and stages, and the share and other-games buttons. */
@RunWith(RobolectricTestRunner.class)
public class VillageMenuTest {

    static final long DAY = VillageGrowthTest.DAY;

    SharedPreferences prefs;
    MyojiWorldUserData userData;

    @Before
    public void setUp() throws Exception {
        prefs = VillageHost.register();
        userData = VillageHost.userData();
    }

    @Test
    public void theDiamondsShowTheMiningHistoryAndTheBadgeTheOfficeRanks() throws Exception {
        // Three dia1 and one dia6 give the total of 4 and the grouped rows below.
        for (String gem : new String[] {"dia1", "dia1", "dia1", "dia6"}) {
            userData.insertDiaHistory(gem);
        }
        userData.insertOfficeRankHistory("町長", "0", 1);
        userData.insertOfficeRankHistory("知事", "13", 7);
        // Backdates the rank-1 entry to a fixed time, so its day is matched exactly while the
        // hour, which depends on the time zone, may be any two digits.
        userData.getWritableDatabase().execSQL("UPDATE officeRankHistory SET office_rank_date = 1276603200000 WHERE office_rank = 1");
        VillageActivity village = VillageHost.open(new Intent());

        village.findViewById(R.id.diaTextView).performClick();
        Dialog mined = ShadowDialog.getLatestDialog();
        assertEquals("これまでに採掘した数(計4個)", text(mined.findViewById(R.id.diaTextView)));
        // One row for each gem kind, with its count.
        assertEquals("ダイヤ 3個|大きいダイヤ 1個", rows(mined));
        mined.findViewById(R.id.okButton).performClick();
        assertFalse(village.isEvent);

        village.findViewById(R.id.officeRankImageView).performClick();
        Dialog ranks = ShadowDialog.getLatestDialog();
        String[] rows = rows(ranks).split("\\|");
        // The 知事 entry, dated now, is listed before the backdated 町長 one.
        assertTrue(rows[0], rows[0].matches("知事 取得日:\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertTrue(rows[1], rows[1].matches("町長 取得日:2010/06/15 \\d\\d:\\d\\d"));
        ListView list = ranks.findViewById(R.id.listView);
        // A rank row must come with its image.
        assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void backOnTheItemMenuOrTheMiningHistoryLetsTheTimedEventsGoOn() {
        VillageActivity village = VillageHost.open(new Intent());
        village.findViewById(R.id.menuMainImageButton).performClick();
        // Back on the item menu must clear isEvent and also start mTimer again.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(village.isEvent);
        assertNotNull("the event timer runs again", village.mTimer);

        village.findViewById(R.id.diaTextView).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(village.isEvent);
    }

    @Test
    public void theFooterTheItemMenuAndTheButtonsReachTheirScreens() {
        VillageActivity village = VillageHost.open(new Intent());
        // buttons and screens are paired by index: buttons[i] must start screens[i].
        int[] buttons = {R.id.menuVillageImageButton, R.id.menuRankingImageButton, R.id.menuChargeImageButton,
                R.id.menuHowToUseImageButton, R.id.menuBbsImageButton, R.id.sellerImageButton, R.id.mineButton, R.id.residentButton};
        Class<?>[] screens = {VillageDetailActivity.class, RankingListActivity.class, ChargeActivity.class,
                HowToUseActivity.class, ThreadViewActivity.class, ItemVillageActivity.class, MineActivity.class, ResidentListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            village.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(village).getNextStartedActivity().getComponent().getClassName());
        }
        // Checked after all eight clicks, so it passes if any of them finished the village.
        assertTrue(village.isFinishing());

        Class<?>[] items = {ItemOwnActivity.class, ItemVillageActivity.class, ItemChangeActivity.class, DiaHistoryActivity.class};
        for (int i = 0; i < items.length; i++) {
            village.findViewById(R.id.menuMainImageButton).performClick();
            // Item i of the menu list must start items[i].
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(items[i].getName(), shadowOf(village).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theStagesOpenByOfficeRank() {
        VillageActivity village = VillageHost.open(new Intent());
        // At rank 1 the prefecture stage is refused with a message.
        village.findViewById(R.id.aroundPrefectureButton).performClick();
        assertEquals("制圧ステージには「知事」になると進むことができます。\n頑張って村を大きくし、選挙のアイテムを準備しておきましょう。", message());
        // The rank is read at click time, so the same activity opens the stage after the change.
        prefs.edit().putInt("officeRank", 7).commit();
        village.findViewById(R.id.aroundPrefectureButton).performClick();
        assertEquals(AroundPrefectureSelectActivity.class.getName(), shadowOf(village).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putInt("officeRank", 8).commit();
        // A fresh open at rank 8 shows tabCountryButton.
        village = VillageHost.open(new Intent());
        assertEquals(View.VISIBLE, village.findViewById(R.id.tabCountryButton).getVisibility());
        village.findViewById(R.id.tabCountryButton).performClick();
        // With no appointment entry in the history yet, rank 8 is refused.
        assertEquals("世界制圧ステージには「内閣総理大臣」に就任後しばらくすると進むことができます。", message());
        assertNull(shadowOf(village).getNextStartedActivity());

        long now = System.currentTimeMillis();
        // A history row of kind "35" dated 11 days ago.
        history("35", now - 11 * DAY);
        assertEquals(1, worldArea(village, 8, now - 11 * DAY));
        // The area grows with rank and time: at rank 10, 3 days gives 2 and 8 days gives 3, and
        // rank 19 gives 10 after one day.
        assertEquals(2, worldArea(village, 10, now - 3 * DAY));
        assertEquals(3, worldArea(village, 10, now - 8 * DAY));
        assertEquals(10, worldArea(village, 19, now - DAY));
    }

    @Test
    public void theShareButtonsAndTheOtherGames() throws Exception {
        // nextButton gives a gift, and its name is cut out of the comment so the expected share
        // message can be built.
        VillagerActivity villager = Robolectric.buildActivity(VillagerActivity.class).setup().get();
        villager.findViewById(R.id.nextButton).performClick();
        String gift = text(villager.findViewById(R.id.commentsTextView)).replace("村人から", "").replace("をもらいました！", "");
        String message = "【世界村を作ろう】村人から" + gift + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld";

        villager.findViewById(R.id.twitterButton).performClick();
        // The message and a hashtag, URL-encoded as UTF-8.
        assertEquals("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message + " #世界村", "utf-8"), started(villager));
        villager.findViewById(R.id.facebookButton).performClick();
        // Only the start of the URL is checked, so whatever comes after the description is not.
        assertTrue(started(villager).startsWith("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
                + URLEncoder.encode(message + " ", "utf-8")));
        // With the messaging app not installed, the button shows a message and starts nothing.
        villager.findViewById(R.id.lineButton).performClick();
        assertEquals("LINEがインストールされていません", message());
        VillageHost.install("jp.naver.line.android");
        villager.findViewById(R.id.lineButton).performClick();
        // URLEncoder writes a space as "+", and the expected URI has "%20" instead.
        assertEquals("line://msg/text/" + URLEncoder.encode(message + " ", "utf-8").replace("+", "%20"), started(villager));

        VillageActivity village = VillageHost.open(new Intent());
        // Only this game is installed, so its button launches the app while the other two open a
        // store page or a web page.
        VillageHost.install("net.obdefen.myojiBakumatsu");
        village.findViewById(R.id.otherButton).performClick();
        Dialog games = ShadowDialog.getLatestDialog();
        games.findViewById(R.id.yayoiButton).performClick();
        assertEquals("market://details?id=net.myojiyurai.myojiYayoi", started(village));
        games.findViewById(R.id.sengokuButton).performClick();
        assertEquals("https://games.example/landingpage/Sengoku1/", started(village));
        games.findViewById(R.id.bakumatsuButton).performClick();
        Intent bakumatsu = shadowOf(village).getNextStartedActivity();
        assertEquals("net.obdefen.myojiBakumatsu", bakumatsu.getPackage());
        // The launch intent carries exactly NEW_TASK and MULTIPLE_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, bakumatsu.getFlags());
        games.findViewById(R.id.closeButton).performClick();
        // Closing the games dialog clears isEvent.
        assertFalse(village.isEvent);
    }

    /** The world area that the world stage opens for that rank, reached at that time. */
    private int worldArea(VillageActivity village, int rank, long reached) {
        // The rank is read from the preferences at click time, while the date it was reached comes
        // from the history row inserted below.
        prefs.edit().putInt("officeRank", rank).commit();
        userData.getWritableDatabase().execSQL("INSERT INTO officeRankHistory (office_rank_name, prefecture, office_rank, office_rank_date) VALUES (?, '0', ?, ?)",
                new Object[] {"rank" + rank, rank, reached});
        village.findViewById(R.id.tabCountryButton).performClick();
        Intent world = shadowOf(village).getNextStartedActivity();
        assertEquals(WorldActivity.class.getName(), world.getComponent().getClassName());
        // Emptying the table stops one call's row from changing the next call's area.
        userData.getWritableDatabase().execSQL("DELETE FROM officeRankHistory");
        // 0 when the intent has no area extra.
        return world.getIntExtra("area", 0);
    }

    private void history(String kind, long time) {
        // Same fixed message for every row; only the kind and the time vary.
        userData.getWritableDatabase().execSQL("INSERT INTO villageHistory (message, history_kind, history_time) VALUES ('内閣総理大臣に任命されました', ?, ?)",
                new Object[] {kind, time});
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The dialog is closed so the next click starts from a closed dialog, and idling runs what
        // the close posted.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static String started(android.app.Activity activity) {
        // Takes the next started intent from the shadow and returns its data URI.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /** Each row of a history dialog's list: its name and its description. */
    private static String rows(Dialog dialog) {
        // Each row is built through the adapter's getView, with name and description joined by a
        // space and rows joined by "|".
        ListView list = dialog.findViewById(R.id.listView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            s.append(i == 0 ? "" : "|").append(text(row.findViewById(R.id.nameTextView))).append(' ').append(text(row.findViewById(R.id.descriptionTextView)));
        }
        return s.toString();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
