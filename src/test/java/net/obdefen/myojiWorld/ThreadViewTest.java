/*
 * Tests the message board and its village detail screen against the in-process game server. The
 * regist helper creates users by a direct GET to the server's userRegist endpoint, without the
 * registration screen. RankingTest.village builds a village with stats, and RankingTest.settle
 * lets background loading finish. The first test opens the board from the help screen's footer
 * button and taps a row. The second checks that the detail screen still shows the same village
 * after its activity is recreated.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ThreadViewTest {

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so the board lists only the users registered in that test.
        Start.prepareHost();
    }

    private static void regist(String uuid, String myoji, String nickname) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("myoji", myoji));
        params.add(new BasicNameValuePair("nickname", nickname));
        // The localhost URL is answered by the in-process server, and the userId it assigns is
        // read later through GameServer.user.
        new NetworkUtil().doGetHttp("http://localhost/myojiWorldWeb/userRegist.htm?", params);
    }

    @Test
    public void footerBoardListsTheVillagesAndARowOpensItsDetail() throws Exception {
        regist("uuid-a", "田中", "たろう");
        regist("uuid-b", "佐藤", "はなこ");
        HowToUseActivity howToUse = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
        howToUse.findViewById(R.id.menuBbsImageButton).performClick();
        // The board is built from the intent the footer button started, as the app would open it.
        ThreadViewActivity board = Robolectric.buildActivity(ThreadViewActivity.class, shadowOf(howToUse).getNextStartedActivity()).setup().get();
        ListView listView = board.findViewById(R.id.listView);
        // The adapter is set only when the background load finishes, so its presence marks the end
        // of loading.
        Start.waitFor(() -> listView.getAdapter() != null);

        assertEquals(2, listView.getAdapter().getCount());
        // Row 0 is the second user registered, and rows are named as "<surname>村 (<nickname>さん)".
        assertEquals("佐藤村 (はなこさん)", ((Map) listView.getAdapter().getItem(0)).get("name"));
        listView.performItemClick(null, 0, 0);
        Intent detail = shadowOf(board).getNextStartedActivity();
        assertEquals(ThreadViewDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The server keeps userId as a string, and the detail intent carries it as an int extra.
        assertEquals(Integer.parseInt(GameServer.user("uuid-b").get("userId")), detail.getIntExtra("userId", 0));
    }

    @Test
    public void theDetailShowsTheSameVillageAfterItIsRecreated() throws Exception {
        // This builds a village for uuid-b with RankingTest's figures, so the detail screen has
        // data to load.
        RankingTest.village("uuid-b", "佐藤", 1234, 6, 7, 3, 56789, 2, 347, 10, 5);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadViewDetailActivity.class)
                .putExtra("userId", Integer.parseInt(GameServer.user("uuid-b").get("userId")));
        ActivityController<ThreadViewDetailActivity> controller = Robolectric.buildActivity(ThreadViewDetailActivity.class, intent).setup();
        RankingTest.settle();
        // recreate destroys the activity and builds it again. settle runs after each build, and
        // the title shows that the userId extra still selects 佐藤村 afterwards.
        controller.recreate();
        RankingTest.settle();
        assertEquals("佐藤村", ((TextView) controller.get().findViewById(R.id.titleTextView)).getText().toString());
    }
}
