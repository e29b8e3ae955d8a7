/*
 * Drives the registration screen under Robolectric against the in-process game server.
 * Start.prepareHost resets that server before each test. Each test builds a fresh
 * UserRegistActivity and fills its fields by view id. It then reads the outcome from the latest
 * alert dialog, the server's user table and the preferences returned by TitleTest.prefs. The tests
 * cover register with fields missing one by one, the loading of the privacy and terms texts, and a
 * full registration that ends in GameStartActivity.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private UserRegistActivity regist;

    @Before
    public void setUp() throws Exception {
        // This must run before the activity is built, because it ends the previous test's screens,
        // resets the server and clears the data singletons, so no earlier user is visible.
        Start.prepareHost();
        regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
    }

    /**
     * Robolectric remembers the most recently shown AlertDialog, so each check reads whatever the
     * last action opened.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        CharSequence title = shadowOf(dialog).getTitle();
        // A dialog may have no title; mapping it to "" lets callers compare with equals without a
        // null check.
        return title == null ? "" : title.toString();
    }

    private void fill(int id, String text) {
        ((EditText) regist.findViewById(id)).setText(text);
    }

    @Test
    public void eachFieldIsCheckedInOrderAndAnEmptyOneRegistersNothing() {
        // The activity opens this dialog as soon as it is set up, before any click.
        assertEquals("世界村を作ろうとは？", title(latest()));
        // There are four messages but three fills: click i must show message i, then fill i
        // supplies that field so the next click reaches the next check. The spouse name is never
        // filled, so the last click is still refused.
        String[] messages = {"村の名前は必ず入力してください。", "ニックネームは必ず入力してください。", "都道府県を選択してください", "伴侶の名前を入力してください"};
        // After this selection the next message is about the spouse, so spinner position 13 passes
        // the prefecture check.
        Runnable[] fills = {() -> fill(R.id.myojiText, "森野"), () -> fill(R.id.nicknameText, "村長"),
                () -> ((Spinner) regist.findViewById(R.id.prefectureSpinner)).setSelection(13)};
        for (int i = 0; i < messages.length; i++) {
            regist.findViewById(R.id.registButton).performClick();
            assertEquals(messages[i], shadowOf(latest()).getMessage().toString());
            // This guard is needed because the fourth message has no matching fill.
            if (i < fills.length) {
                fills[i].run();
            }
        }
        // While a field is empty, no user reaches the server and no uuid is saved.
        assertNull(GameServer.user(regist.uuid));
        assertEquals("", TitleTest.prefs().getString("uuid", ""));
    }

    @Test
    public void privacyAndTermsTextsLoad() throws Exception {
        regist.findViewById(R.id.privacyButton).performClick();
        // The text is loaded in the background; waitFor idles the main looper until the titled
        // dialog shows, for up to 10 s.
        Start.waitFor(() -> title(latest()).equals("個人情報保護に関する方針"));
        assertTrue(shadowOf(latest()).getMessage().toString().startsWith("プライバシーポリシー"));
        regist.findViewById(R.id.termsButton).performClick();
        Start.waitFor(() -> title(latest()).equals("利用規約"));
        assertTrue(shadowOf(latest()).getMessage().toString().startsWith("世界村を作ろう！ 利用規約"));
    }

    @Test
    public void successStoresThePlayerWith500DiamondsAndItsFirstResident() throws Exception {
        fill(R.id.myojiText, "森野");
        fill(R.id.nicknameText, "村長");
        fill(R.id.spouseNameText, "花子");
        ((RadioGroup) regist.findViewById(R.id.sexRadioGroup)).check(R.id.radio0);
        ((Spinner) regist.findViewById(R.id.prefectureSpinner)).setSelection(1);
        regist.findViewById(R.id.registButton).performClick();
        // Registration goes through the server off the main thread; its completion dialog is the
        // signal that every store below has happened.
        Start.waitFor(() -> title(latest()).equals("村登録完了"));

        assertEquals("森野", GameServer.user(regist.uuid).get("myoji"));
        // Spinner position 1 is stored as "01" and radio0 as sex "0", and office rank starts at 0.
        // The -1 default would expose a missing key.
        SharedPreferences prefs = TitleTest.prefs();
        // 森野 is the 501st surname in myoji.csv: a hard-working spouse ("1")
        assertEquals(Arrays.asList(regist.uuid, "0", "村長", "森野", "1", "花子", 0, "01"),
                Arrays.asList(prefs.getString("uuid", ""), prefs.getString("sex", ""), prefs.getString("nickname", ""),
                        prefs.getString("myoji", ""), prefs.getString("spouseKind", ""), prefs.getString("spouseName", ""),
                        prefs.getInt("officeRank", -1), prefs.getString("prefecture", "")));
        // A new player starts with 500 points.
        assertEquals(500, IneCrypt.getInePoints(regist));
        Map<?, ?> resident = (Map<?, ?>) regist.myojiWorldUserData.getResident().get(0);
        // The first resident is the player's own family with population 2, and the size check
        // shows it is the only one.
        assertEquals(Arrays.asList("森野", 2), Arrays.asList(resident.get("myoji"), resident.get("population")));
        assertEquals(1, regist.myojiWorldUserData.getResident().size());
        assertEquals("森野村が作られました", ((Map<?, ?>) regist.myojiWorldUserData.getVillageHistory().get(0)).get("message"));

        // The click posts its work, so the looper is idled before the started intent is read.
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GameStartActivity.class.getName(), shadowOf(regist).getNextStartedActivity().getComponent().getClassName());
        assertTrue(regist.isFinishing());
    }
}
