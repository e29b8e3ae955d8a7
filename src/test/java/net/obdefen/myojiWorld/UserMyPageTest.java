/*
 * Robolectric tests of UserMyPageActivity. They check that it shows the details saved at
 * registration and the user id the server looks up for the stored uuid. They also check its
 * nickname change, both the rejection of an empty name and the way a new name travels to the
 * server's ranking. A player is set up in one of two ways: through the real UserRegistActivity
 * form, or through TitleTest.register plus values written straight into prefs. Every server reply
 * arrives asynchronously, so each check on it waits with Start.waitFor.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UserMyPageTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
    }

    private static String text(Activity activity, int id) {
        // This shortcut assumes the id names a TextView; any other view type would throw a
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsMyPageShowsTheRegistrationAndTheServersUserId() throws Exception {
        UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        ((EditText) regist.findViewById(R.id.myojiText)).setText("田中");
        ((EditText) regist.findViewById(R.id.nicknameText)).setText("たろう");
        ((EditText) regist.findViewById(R.id.spouseNameText)).setText("はなこ");
        ((Spinner) regist.findViewById(R.id.prefectureSpinner)).setSelection(13);
        regist.findViewById(R.id.registButton).performClick();
        SharedPreferences prefs = regist.getSharedPreferences("myojiWorld", 0);
        // Registration completes asynchronously; the spouse name showing up in prefs marks the
        // point where the form's data has been stored.
        Start.waitFor(() -> prefs.contains("spouseName"));

        PreferenceActivity preference = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ((ListView) preference.findViewById(R.id.preferenceListView)).performItemClick(null, 0, 0);
        // The my page is built from the exact intent the preference screen started, so it receives
        // whatever extras that intent carried.
        UserMyPageActivity myPage = Robolectric.buildActivity(UserMyPageActivity.class, shadowOf(preference).getNextStartedActivity()).setup().get();
        // The user id field stays empty until the server replies, which makes a non-empty text the
        // signal that the lookup has finished.
        Start.waitFor(() -> text(myPage, R.id.userIdTextView).length() > 0);

        assertEquals("村の名前 田中村", text(myPage, R.id.myojiTextView));
        assertEquals("ニックネーム たろう", text(myPage, R.id.nicknameTextView));
        // The form never sets sex, so the expected 男性 is what the default shows.
        assertEquals("性別 男性", text(myPage, R.id.sexTextView));
        assertEquals("都道府県 東京都", text(myPage, R.id.prefectureTextView));
        assertEquals("伴侶の名前 はなこ", text(myPage, R.id.spouseNameTextView));
        assertEquals("ユーザーID " + GameServer.user(prefs.getString("uuid", "")).get("userId"), text(myPage, R.id.userIdTextView));
    }

    @Test
    public void aUuidTheServerDoesNotKnowShowsNoUserId() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("myojiWorld", 0).edit().putString("uuid", "unknown").commit();
        UserMyPageActivity myPage = Robolectric.buildActivity(UserMyPageActivity.class).setup().get();
        // On failure the field is filled with an error text, so the same non-empty wait also works
        // for an unknown uuid.
        Start.waitFor(() -> text(myPage, R.id.userIdTextView).length() > 0);

        assertEquals("ユーザーIDを取得できませんでした", text(myPage, R.id.userIdTextView));
    }

    @Test
    public void aNicknameChangedOnMyPageReachesTheRankingWithTheTitlesBackupAndAnEmptyOneChangesNothing() throws Exception {
        String uuid = TitleTest.register("田中");
        SharedPreferences prefs = TitleTest.prefs();
        prefs.edit().putString("uuid", uuid).putString("myoji", "田中").putString("nickname", "村長").putLong("lastBootTime", 1000L).commit();
        UserMyPageActivity myPage = Robolectric.buildActivity(UserMyPageActivity.class).setup().get();
        EditText nickname = myPage.findViewById(R.id.nicknameText);
        // The field starts with the nickname stored in prefs.
        assertEquals("村長", nickname.getText().toString());

        // An empty nickname is rejected with an alert, and the stored nickname stays the same.
        nickname.setText("");
        myPage.findViewById(R.id.nicknameChangeButton).performClick();
        assertEquals("ニックネームは必ず入力してください。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("村長", prefs.getString("nickname", ""));

        // A valid name updates the label and the pref at once, without waiting, because the
        // assertions below run straight after the click.
        nickname.setText("新村長");
        myPage.findViewById(R.id.nicknameChangeButton).performClick();
        assertEquals("ニックネームを変更しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("ニックネーム 新村長", text(myPage, R.id.nicknameTextView));
        assertEquals("新村長", prefs.getString("nickname", ""));

        // Building the title screen uploads the status and backup carrying the new nickname; the
        // ranking is read only after both have reached the server.
        Robolectric.buildActivity(TopActivity.class).setup();
        Start.waitFor(() -> GameServer.gameStatus(uuid) != null && GameServer.backup(uuid) != null);
        RankingListActivity ranking = Robolectric.buildActivity(RankingListActivity.class).setup().get();
        RankingTest.settle();
        ListView list = ranking.findViewById(R.id.listView);
        // The player is expected in row 0, shown as the village name with the new nickname.
        assertEquals("田中村 (新村長さん)", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nameTextView)).getText().toString());
    }
}
