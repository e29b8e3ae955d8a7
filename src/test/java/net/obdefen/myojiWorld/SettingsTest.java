/*
 * Tests the settings list, whose rows are tapped by position: 0 my page, 1 backup, 2 restore, 3
 * FAQ, 4 inquiry. Backup uploads the village and shows a password, which is the first 8 characters
 * of the uuid followed by the server's userId. Restore takes that password, downloads the archive
 * and rewrites the preferences, the points and the user database. The restore helper types the
 * password and waits for a new outcome dialog. The tests cover a full round trip, a missing
 * archive, a wrong password and the page links.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private PreferenceActivity settings;

    @Before
    public void setUp() throws Exception {
        // The server and singletons are reset first, so each test's settings screen starts without
        // a user.
        Start.prepareHost();
        settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
    }

    private void tap(int row) {
        ListView list = settings.findViewById(R.id.preferenceListView);
        // No row view is passed, so the screen's item listener must work from the position alone.
        list.performItemClick(null, row, row);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String title() {
        CharSequence title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
        return title == null ? "" : title.toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The button's work is posted, so idling runs it before the caller checks its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the password into the restore dialog and waits for the outcome. */
    private void restore(String password) throws Exception {
        // Waiting needs the dialog shown before the tap, so only a newer dialog counts. A
        // ProgressDialog is also an AlertDialog, so the progress spinner is excluded from the
        // outcome.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.passwordText)).setText(password);
        dialog.findViewById(R.id.okButton).performClick();
        Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    private List<Object> residents() {
        // getInstance is called here rather than using the activity's field, so after prepareHost
        // clears the singleton it reads the database again. It returns the residents' surnames in
        // order.
        return Arrays.asList(((List<?>) MyojiWorldUserData.getInstance(settings, settings.getAssets()).getResident())
                .stream().map(r -> ((Map<?, ?>) r).get("myoji")).toArray());
    }

    @Test
    public void backupShowsThePasswordAndRestoreBringsTheVillageBack() throws Exception {
        String uuid = TitleTest.register("森野");
        SharedPreferences prefs = TitleTest.prefs();
        // These preference values of several types (string, int, long) must all come back through
        // the backup.
        prefs.edit().putString("uuid", uuid).putString("myoji", "森野").putString("spouseKind", "1")
                .putInt("officeRank", 3).putInt("mapSize", 7).putLong("godTime", 42L).commit();
        // The points are stored apart from the preferences, so they are checked on their own after
        // the restore.
        IneCrypt.setInePoints(settings, 4321);
        settings.myojiWorldUserData.insertResident("森野", 2, "1", "0", "1");
        tap(1);
        press(AlertDialog.BUTTON_POSITIVE);
        Start.waitFor(() -> title().equals("バックアップ"));
        // The password is the uuid's first 8 characters followed by the server's userId.
        String key = uuid.substring(0, 8) + GameServer.user(uuid).get("userId");
        assertTrue(message().endsWith("パスワード：" + key));

        // The preferences are wiped and a 佐藤 resident is added, so a restore that left local state
        // alone would fail the checks below.
        prefs.edit().clear().commit();
        settings.myojiWorldUserData.insertResident("佐藤", 5, "1", "0", "0");
        restore(key);
        assertEquals("引き継ぎ完了", title());
        assertEquals(Arrays.asList(uuid, "森野", "1", 3, 7, 42L), Arrays.asList(prefs.getString("uuid", ""),
                prefs.getString("myoji", ""), prefs.getString("spouseKind", ""), prefs.getInt("officeRank", 0),
                prefs.getInt("mapSize", 0), prefs.getLong("godTime", 0)));
        // On Android 8+ OK ends the process: the exit is caught here so the test JVM goes on.
        System.setSecurityManager(new SecurityManager() {
            // Turning System.exit into an exception keeps the test JVM alive while the restore's
            // exit status can still be checked.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Leaving this empty allows every other permission, including removing this manager
            // again.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            press(AlertDialog.BUTTON_POSITIVE);
            // Reaching this line means OK returned without calling System.exit.
            fail("the restore did not end the app");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed in finally, so later code runs without it even if the
            // assertion fails.
            System.setSecurityManager(null);
        }
        assertEquals(4321, IneCrypt.getInePoints(settings));
        // A new start opens the restored user database.
        Start.prepareHost();
        // Only the backed-up 森野 remains, so the 佐藤 added before the restore was replaced along
        // with the database.
        assertEquals(Arrays.asList("森野"), residents());
    }

    @Test
    public void aFailedDownloadKeepsTheVillageAndSaysSo() throws Exception {
        String uuid = TitleTest.register("森野");
        TitleTest.prefs().edit().putString("uuid", uuid).commit();
        settings.myojiWorldUserData.insertResident("森野", 2, "1", "0", "1");
        tap(1);
        press(AlertDialog.BUTTON_POSITIVE);
        Start.waitFor(() -> title().equals("バックアップ"));
        // The restore key is answered, but the archive is gone from the server.
        Field archives = GameServer.class.getDeclaredField("archives");
        archives.setAccessible(true);
        ((Map<?, ?>) archives.get(null)).clear();
        restore(uuid.substring(0, 8) + GameServer.user(uuid).get("userId"));
        // A missing archive produces the same message as a wrong password.
        assertEquals("引き継ぎが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。", message());
        Start.prepareHost();
        // After the failed download, the user database still holds only 森野.
        assertEquals(Arrays.asList("森野"), residents());
    }

    @Test
    public void aWrongPasswordRestoresNothing() throws Exception {
        // A uuid is set but nothing is backed up, so the check below shows a failed restore leaves
        // the uuid as it was.
        TitleTest.prefs().edit().putString("uuid", "00000000-device").commit();
        restore("wrong");
        assertEquals("引き継ぎが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。", message());
        assertEquals("00000000-device", TitleTest.prefs().getString("uuid", ""));
    }

    @Test
    public void myPageFaqAndInquiryOpenTheirPages() {
        tap(0);
        // With no uuid saved, row 0 explains itself instead of opening my page.
        assertEquals("まだ村が作られていません。村を作ると、マイページで情報の変更ができます。", message());
        TitleTest.prefs().edit().putString("uuid", "00000000-device").commit();
        tap(0);
        assertEquals(UserMyPageActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap(3);
        Intent faq = shadowOf(settings).getNextStartedActivity();
        assertEquals(HowToUseTopActivity.class.getName(), faq.getComponent().getClassName());
        // The FAQ row opens the help screen at the restore topic.
        assertEquals("faq_restore", faq.getStringExtra("name"));
        tap(4);
        // The inquiry row asks for confirmation before it opens the browser page, and the settings
        // screen stays open.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent inquiry = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, inquiry.getAction());
        assertEquals("https://www2.game-support.example/gameInquiryOther/main.htm?app=myojiWorld&os=Android", inquiry.getDataString());
        assertFalse(settings.isFinishing());
    }
}
