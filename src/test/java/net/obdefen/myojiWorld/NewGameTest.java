/*
 * Walks a new game from its first screen to the village. It stops at the spouse announcement, the
 * intro page, the download-bonus dialog and the first office appointment along the way.
 * Preferences and ine points are seeded first. Each hop is then checked through `follow`, which
 * builds the next activity from the intent the previous one started. The assertions cover what
 * each screen shows and what it records in user data and preferences: dia history, office rank
 * history and village history.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewGameTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
    }

    /**
     * Reads the intent the `from` activity just started and checks that it targets `to` and that
     * `from` is finishing. It then builds and sets up `to` with that same intent, so any extras
     * carry over to the next screen the test drives.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return Robolectric.buildActivity(to, next).setup().get();
    }

    @Test
    public void spouseIntroAndDownloadBonusLeadToTheFirstAppointmentAndTheVillage() throws Exception {
        // Seeded before the first screen is built, because its message is expected to contain the
        // surname stored here.
        TitleTest.prefs().edit().putString("myoji", "森野").putString("spouseKind", "1").putString("sex", "0").commit();
        // The bonus later leaves the balance at 500 as well, and the history row records both
        // `dia` and `current_dia` as 500.
        IneCrypt.setInePoints(RuntimeEnvironment.getApplication(), 500);
        GameStartActivity start = Robolectric.buildActivity(GameStartActivity.class).setup().get();
        assertEquals("森野さんは\n働き者系の伴侶を得ました！", ((TextView) start.findViewById(R.id.messageTextView)).getText().toString());
        assertEquals(R.drawable.woman100, shadowOf(((ImageView) start.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        start.findViewById(R.id.nextButton).performClick();

        GameStart2Activity intro = follow(start, GameStart2Activity.class);
        WebView web = intro.findViewById(R.id.webView);
        assertEquals("file:///android_asset/html/gameStart.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(new String(intro.getAssets().open("html/gameStart.html").readAllBytes(), "UTF-8").contains("href=\"main.html\""));
        // A `true` result means the client handles the intro page's link to main.html itself
        // instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/html/main.html"));
        AlertDialog bonus = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("世界村を作ろう！へようこそ", shadowOf(bonus).getTitle().toString());
        Map<?, ?> row = (Map<?, ?>) intro.myojiWorldUserData.getDiaUseHistory().get(0);
        assertEquals(Arrays.asList("ダウンロード特典", 500L, 500L), Arrays.asList(row.get("item_name"), row.get("dia"), row.get("current_dia")));
        assertEquals(500, IneCrypt.getInePoints(intro));
        bonus.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs work posted by the dismissed dialog, so the next activity
        // start is recorded before `follow` reads it.
        shadowOf(Looper.getMainLooper()).idle();

        GovernmentActivity government = follow(intro, GovernmentActivity.class);
        // Rank 1 is already stored when the government screen opens, before any button is pressed.
        assertEquals(1, TitleTest.prefs().getInt("officeRank", 0));
        Map<?, ?> rank = (Map<?, ?>) government.myojiWorldUserData.getOfficeRankHistory().get(0);
        assertEquals(Arrays.asList(1, "町長"), Arrays.asList(rank.get("office_rank"), rank.get("office_rank_name")));
        // The first press shows the appointment comment and writes village history kind "13". The
        // second press starts `VillageActivity`, which is only checked as an intent and not
        // followed.
        government.findViewById(R.id.nextButton).performClick();
        assertEquals("「" + rank.get("office_rank_name") + "」に任命されました！",
                ((TextView) government.findViewById(R.id.commentsTextView)).getText().toString());
        assertEquals("13", ((Map<?, ?>) government.myojiWorldUserData.getVillageHistory().get(0)).get("history_kind"));
        government.findViewById(R.id.nextButton).performClick();
        assertEquals(VillageActivity.class.getName(), shadowOf(government).getNextStartedActivity().getComponent().getClassName());
    }
}
