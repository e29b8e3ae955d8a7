/*
 * Robolectric tests of the title screen, TopActivity, run against the host that Start.prepareHost
 * sets up before each test. Each test clicks real views and then checks three things: the shared
 * prefs, what GameServer recorded, and the intents the screen started. Replies from the server
 * arrive off the main thread, so checks that depend on them go through Start.waitFor instead of
 * asserting at once. The static helpers prefs and register are reused by other test classes to
 * seed a known player.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.lingala.zip4j.ZipFile;
import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class TitleTest {

    @Before
    public void setUp() throws Exception {
        // Screens contact the server as soon as they are built, so the host must be ready before
        // any activity is created.
        Start.prepareHost();
    }

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the file name must match the one the app reads, or the
        // seeded values would not be seen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myojiWorld", 0);
    }

    /** Registers a player with the game server as the app does, and returns its uuid. */
    static String register(String myoji) throws Exception {
        // A fresh random uuid on each call keeps every registered player distinct within one run.
        String uuid = UUID.randomUUID().toString();
        // The reply is not checked here, so a failed registration only shows up later, when
        // GameServer.user(uuid) is looked up.
        new NetworkUtil().doGetHttp("https://localhost/myojiWorldWeb/userRegist.htm?", Arrays.asList(
                new BasicNameValuePair("uuid", uuid), new BasicNameValuePair("myoji", myoji),
                new BasicNameValuePair("nickname", "村長"), new BasicNameValuePair("sex", "0"),
                new BasicNameValuePair("prefecture", "13"), new BasicNameValuePair("spouseName", "花子")));
        return uuid;
    }

    private static TopActivity top() {
        // Each call builds a new instance through create, start and resume, so values kept in
        // prefs carry over between instances while view state does not.
        return Robolectric.buildActivity(TopActivity.class).setup().get();
    }

    private static String started(TopActivity top) {
        Intent intent = shadowOf(top).getNextStartedActivity();
        // Screen changes are explicit intents naming a class, but link opens carry only data;
        // returning either one lets one assertEquals cover both. getNextStartedActivity removes
        // the intent it returns, so each click is paired with one call.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void musicToggleFlipsIconPrefAndTrack() throws Exception {
        // With music enabled, the screen starts with the on icon and a playing player.
        TopActivity top = (TopActivity) Start.launch();
        ImageButton music = top.findViewById(R.id.musicButton);
        assertEquals(R.drawable.music_on, shadowOf(music.getDrawable()).getCreatedFromResId());
        assertTrue(BgmManager.bgmManager.soundPlayer.isPlaying());

        // Turning music off stores "0" and sets the player to null rather than pausing it.
        music.performClick();
        assertEquals("0", prefs().getString("music", ""));
        assertEquals(R.drawable.music_off, shadowOf(music.getDrawable()).getCreatedFromResId());
        assertNull(BgmManager.bgmManager.soundPlayer);

        // A second click stores "1" again and brings back a player that is playing.
        music.performClick();
        assertEquals("1", prefs().getString("music", ""));
        assertEquals(R.drawable.music_on, shadowOf(music.getDrawable()).getCreatedFromResId());
        assertTrue(BgmManager.bgmManager.soundPlayer.isPlaying());
    }

    @Test
    public void newsMarqueesOpenTheirLinksAndThePopupShowsOncePerId() throws Exception {
        GameServer.setInfo("新しい建物が登場", "https://www.info-site.example/news1", "イベント開催中", "https://www.info-site.example/news2");
        GameServer.setPopup("7", "https://www.info-site.example/myojiWorldWeb/images/popup.png", "https://www.info-site.example/campaign");
        TopActivity top = top();
        // The popup's views are added only once the server's reply has been handled, so the test
        // waits for the close button to exist.
        Start.waitFor(() -> top.findViewById(R.id.popupCloseImageButton) != null);
        TextView info = top.findViewById(R.id.infoTextView);
        TextView info2 = top.findViewById(R.id.infoTextView2);
        assertEquals("新しい建物が登場", info.getText().toString());
        assertEquals("イベント開催中", info2.getText().toString());
        info.performClick();
        assertEquals("https://www.info-site.example/news1", started(top));
        info2.performClick();
        assertEquals("https://www.info-site.example/news2", started(top));
        top.findViewById(R.id.popupImageButton).performClick();
        assertEquals("https://www.info-site.example/campaign", started(top));
        // Closing removes the popup from the view hierarchy rather than hiding it.
        top.findViewById(R.id.popupCloseImageButton).performClick();
        assertNull(top.findViewById(R.id.popupCloseImageButton));

        TopActivity again = top();
        // Waiting for popupId shows the reply for the same id "7" was processed, so the missing
        // close button proves an id closed once is not shown again.
        Start.waitFor(() -> "7".equals(again.popupId));
        assertNull(again.findViewById(R.id.popupCloseImageButton));
    }

    @Test
    public void upgradeGivesThreeThousandDiamondsOnceThenTheServersNoticeShows() throws Exception {
        // A stored versionCode of 0 is older than the installed build, so building the screen
        // takes the upgrade path.
        prefs().edit().putInt("versionCode", 0).putString("myoji", "田中").commit();
        IneCrypt.setInePoints(RuntimeEnvironment.getApplication(), 100);
        TopActivity top = top();
        assertEquals("アップデート特典", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The balance is the 100 already held plus the 3000 bonus: 3100.
        assertEquals(3100, IneCrypt.getInePoints(top));
        Map<?, ?> row = (Map<?, ?>) top.myojiWorldUserData.getDiaUseHistory().get(0);
        // The history row records the item name, the amount and the running balance; the numbers
        // come back as Long, so they are compared as 3000L and 3100L.
        assertEquals(Arrays.asList("アップデート特典", 3000L, 3100L), Arrays.asList(row.get("item_name"), row.get("dia"), row.get("current_dia")));

        GameServer.setVersionUpMessage("新しいバージョンがあります", "");
        // The bonus dialog is kept so the wait below can tell when a newer dialog has appeared.
        AlertDialog bonus = ShadowAlertDialog.getLatestAlertDialog();
        TopActivity again = top();
        Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != bonus);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新しいバージョンがあります", shadowOf(notice).getMessage().toString());
        // A second build leaves the balance at 3100, so the bonus is paid once and not on every
        // start.
        assertEquals(3100, IneCrypt.getInePoints(top));
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button opens the store page through a market URI, an implicit intent, so
        // started returns its data string.
        assertEquals("market://details?id=net.obdefen.myojiWorld", started(again));
    }

    @Test
    public void titleButtonsLeadByRegistrationAndOfficeRank() throws Exception {
        // Fresh prefs have no uuid: the info buttons open their screens and the title screen stays
        // open.
        TopActivity top = top();
        top.findViewById(R.id.howToUseButton).performClick();
        assertEquals(HowToUseTopActivity.class.getName(), started(top));
        top.findViewById(R.id.aboutButton).performClick();
        assertEquals(AboutActivity.class.getName(), started(top));
        top.findViewById(R.id.preferenceButton).performClick();
        assertEquals(PreferenceActivity.class.getName(), started(top));
        top.findViewById(R.id.nextButton).performClick();
        assertEquals(UserRegistActivity.class.getName(), started(top));
        assertFalse(top.isFinishing());

        // Any stored uuid counts as registered, so next leads to GovernmentActivity and the title
        // screen finishes.
        prefs().edit().putString("uuid", UUID.randomUUID().toString()).commit();
        top.findViewById(R.id.nextButton).performClick();
        assertEquals(GovernmentActivity.class.getName(), started(top));
        assertTrue(top.isFinishing());

        prefs().edit().putInt("officeRank", 3).commit();
        // A new instance is built because the first one is finishing; with officeRank 3 stored,
        // next leads to the village.
        TopActivity again = top();
        again.findViewById(R.id.nextButton).performClick();
        assertEquals(VillageActivity.class.getName(), started(again));
    }

    @Test
    public void villageStatusIsUploadedAndBackedUpAndThePushTokenRegistered() throws Exception {
        String uuid = register("田中");
        // The stored officeRank 2 is expected to reach the server as officialRank "2".
        prefs().edit().putString("uuid", uuid).putString("myoji", "田中").putInt("officeRank", 2).putLong("lastBootTime", 1000L).commit();
        IneCrypt.setInePoints(RuntimeEnvironment.getApplication(), 1234);
        top();
        // The status upload, the backup and the push token run off the main thread; the token is
        // kept locally under "oldregId".
        Start.waitFor(() -> GameServer.gameStatus(uuid) != null && GameServer.backup(uuid) != null
                && !prefs().getString("oldregId", "").isEmpty());
        assertEquals("1234", GameServer.gameStatus(uuid).get("points"));
        assertEquals("2", GameServer.gameStatus(uuid).get("officialRank"));
        Map<String, String> backup = GameServer.backup(uuid);
        assertEquals("1234", backup.get("diaPoints"));
        String userId = GameServer.user(uuid).get("userId");
        // The backup key is the first 8 characters of the uuid followed by the server's user id:
        // for example, "1a2b3c4d-..." with userId "42" gives "1a2b3c4d42".
        assertEquals(uuid.substring(0, 8) + userId, backup.get("key"));

        File zip = File.createTempFile("backup", ".zip");
        try (InputStream in = new URL("http://localhost/myojiWorldWeb/userDb/" + userId + ".zip").openStream()) {
            Files.write(zip.toPath(), in.readAllBytes());
        }
        zip.deleteOnExit();
        // The archive is password-protected with that key, so reading an entry through it confirms
        // the key matches.
        try (ZipFile archive = new ZipFile(zip, backup.get("key").toCharArray());
                InputStream db = archive.getInputStream(archive.getFileHeader("myojiWorldUser.db"))) {
            // An SQLite 3 database file begins with the 15 ASCII bytes "SQLite format 3", so this
            // checks that the entry is a real database.
            assertEquals("SQLite format 3", new String(db.readNBytes(15), "US-ASCII"));
        }
        // The token the app stored locally is one the server received.
        assertTrue(GameServer.pushTokens().contains(prefs().getString("oldregId", "")));
    }
}
