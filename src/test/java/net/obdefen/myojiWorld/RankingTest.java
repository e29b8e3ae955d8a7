/*
 * Uploads villages to the local `GameServer` through the game's own HTTP client, then drives
 * `RankingListActivity` against them. `settle` waits until AsyncTask's pool is empty and the main
 * looper idle, and every screen action goes through it before the test reads views. The tests
 * check ordering, the player's own rank in the title, the first-row description on each tab, the
 * intent for a tapped row, and paging: 100 ranked villages on page 1 and rank 101 on page 2. They
 * also check that switching tabs returns to page 1.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.obdefen.util.network.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    /**
     * The varargs of `village` are matched to these names by position. Passing fewer figures
     * uploads only the leading ones.
     */
    private static final String[] FIGURES = {"population", "myojiKinds", "officialRank", "itemCounts", "points",
            "countries", "satisfaction", "diaCount", "prefectures"};

    RankingListActivity activity;

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        RuntimeEnvironment.getApplication().getSharedPreferences("myojiWorld", Context.MODE_PRIVATE).edit().putString("uuid", "me").commit();
    }

    /** A player's registration and game status upload, as the app sends them. */
    static void village(String uuid, String myoji, long... figures) throws Exception {
        // Registration sends uuid, surname and its first character as nickname, which later
        // appears in rows such as "(鈴さん)". The status update reuses the same list plus
        // `myojiKanji` and the figures.
        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("uuid", uuid));
        p.add(new BasicNameValuePair("myoji", myoji));
        p.add(new BasicNameValuePair("nickname", myoji.substring(0, 1)));
        new NetworkUtil().doGetHttp("http://localhost/myojiWorldWeb/userRegist.htm?", p);
        p.add(new BasicNameValuePair("myojiKanji", myoji));
        for (int i = 0; i < figures.length; i++) {
            p.add(new BasicNameValuePair(FIGURES[i], Long.toString(figures[i])));
        }
        new NetworkUtil().doGetHttp("http://localhost/myojiWorldWeb/gameStatusUpdate.htm?", p);
    }

    /** Lets the background tasks and their results on the main thread finish. */
    static void settle() throws InterruptedException {
        // AsyncTask's `THREAD_POOL_EXECUTOR` is a `ThreadPoolExecutor`, so the cast gives access
        // to its active count and queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Start.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    void open() throws Exception {
        activity = Robolectric.buildActivity(RankingListActivity.class).setup().get();
        settle();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    ListView list() {
        return activity.findViewById(R.id.listView);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString();
    }

    String row(int position, int textId) {
        // Builds a fresh row view from the adapter with no recycled view, so it reflects the
        // current data.
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    @Test
    public void eachTabRanksTheUploadedVillagesWithTheOwnRankAndOpensARow() throws Exception {
        // The player "me" has population 50 against 30, so ranks first, and the title shows own
        // rank 1.
        village("p1", "佐藤", 30, 2, 7, 1, 500, 0, 347, 10, 3);
        village("me", "鈴木", 50, 5, 0, 4, 100, 2, 120, 99, 1);
        open();
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("1位", row(0, R.id.rankTextView));
        assertEquals("鈴木村 (鈴さん)", row(0, R.id.nameTextView));
        assertEquals("佐藤村 (佐さん)", row(1, R.id.nameTextView));
        assertEquals("ランキング(村人数) (1位)", title());

        // Each entry is the tab button, the expected title with the player's rank, and the first
        // row's description. For example, official rank 7 beats 0 and points 500 beat 100, so "me"
        // is 2nd on those tabs.
        Object[][] tabs = {
            {R.id.tabPopulationButton, "ランキング(村人数) (1位)", "村人数50人"},
            {R.id.tabMyojiKindsButton, "ランキング(村人の家) (1位)", "村人5家"},
            {R.id.tabOfficialRankButton, "ランキング(官位) (2位)", "官位 知事"},
            {R.id.tabItemCountsButton, "ランキング(レアアイテム) (1位)", "レアアイテム4"},
            {R.id.tabPointsButton, "ランキング(ダイヤ) (2位)", "500ダイヤ"},
            {R.id.tabAroundVillagesButton, "ランキング(制圧数) (1位)", "他国2 都道府県1"},
            {R.id.tabSatisfactionButton, "ランキング(満足度) (2位)", "村人の満足度 レベル3 : 47%"},
            {R.id.tabDiaCountButton, "ランキング(採掘数) (1位)", "これまでの採掘数99 個"},
        };
        // The download count is captured before the tabs are visited, so the wait afterwards
        // detects new thumbnail fetches.
        long downloads = Picasso.get().getSnapshot().downloadCount;
        for (Object[] tab : tabs) {
            click((Integer) tab[0]);
            assertEquals(tab[1], title());
            assertEquals(tab[1].toString(), tab[2], row(0, R.id.descriptionTextView));
        }
        // The rows drawn on the 制圧数 tab fetched their server-rendered thumbnails through Picasso.
        Start.waitFor(() -> Picasso.get().getSnapshot().downloadCount > downloads);
        assertTrue(Picasso.get().getSnapshot().downloadCount > downloads);

        // The last tab was mining count, where "me" (99) leads "p1" (10), so row 1 is "p1". Its
        // intent carries kind 8 and that row's map.
        list().performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RankingListDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(8, detail.getIntExtra("kind", 0));
        assertEquals("佐藤", ((Map<?, ?>) detail.getSerializableExtra("rankingMap")).get("myojiKanji"));

        // After a server reset the list is empty and the title drops its rank suffix.
        GameServer.reset();
        click(R.id.tabPopulationButton);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("ランキング(村人数)", title());
    }

    @Test
    public void pagesOfAHundredAndEveryTabPagesAgainFromPageOne() throws Exception {
        for (int i = 1; i <= 101; i++) {
            // Population runs from 999 down to 899 and "me" is the 60th upload, so it ranks 60th.
            // Every village has officialRank 3, and that tab still shows rank 60 for "me".
            village(i == 60 ? "me" : "p" + i, "村" + i, 1000 - i, 0, 3);
        }
        open();
        assertEquals(103, list().getAdapter().getCount());
        assertEquals("ランキング(村人数) (60位)", title());
        View next = activity.findViewById(R.id.nextButton);
        View previous = activity.findViewById(R.id.previousButton);
        assertFalse(previous.isEnabled());

        // Page 2 holds only rank 101. Next is disabled and previous enabled, while the title keeps
        // the overall rank 60.
        click(R.id.nextButton);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("101位", row(0, R.id.rankTextView));
        assertEquals("村101村 (村さん)", row(0, R.id.nameTextView));
        assertFalse(next.isEnabled());
        assertTrue(previous.isEnabled());
        assertEquals("ランキング(村人数) (60位)", title());

        click(R.id.previousButton);
        assertEquals(103, list().getAdapter().getCount());
        assertTrue(next.isEnabled());
        assertFalse(previous.isEnabled());

        // Moving to page 2 and then switching tabs starts the new tab on page 1, at rank 1 with
        // previous disabled.
        click(R.id.nextButton);
        click(R.id.tabOfficialRankButton);
        assertEquals(103, list().getAdapter().getCount());
        assertEquals("1位", row(0, R.id.rankTextView));
        assertTrue(next.isEnabled());
        assertFalse(previous.isEnabled());
        assertEquals("ランキング(官位) (60位)", title());

        click(R.id.nextButton);
        assertEquals("101位", row(0, R.id.rankTextView));
        assertEquals("ランキング(官位) (60位)", title());
    }
}
