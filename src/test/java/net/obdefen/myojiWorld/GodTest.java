/*
 * Exercises God's quiz screen: it loads a surname's rank while a spinner shows, asks the player to
 * type the rank, then judges the answer. The tests cover a right answer and its reward, the
 * antique given when the counter is at 50, and a failed load that offers give up or retry before a
 * wrong answer. The failure comes from pointing the gameServer.myojiCsv system property at a
 * missing file and resetting GameServer. The finally block clears the property and resets again,
 * so later requests and tests get a working server.
 */
package net.obdefen.myojiWorld;

import static net.obdefen.myojiWorld.Conquest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GodTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        player(7, 1000);
    }

    /** God's screen once its question's rank has come back (or failed to). */
    private static GodActivity god() throws Exception {
        // Waits until no progress dialog is showing, so the rank has arrived or the request has
        // failed before the caller looks.
        GodActivity god = open(GodActivity.class, new Intent());
        Start.waitFor(() -> !thinking());
        return god;
    }

    /** Whether God's "thinking" spinner shows. */
    private static boolean thinking() {
        // Scans every dialog shown so far, since dismissed spinners stay in that list; only a
        // ProgressDialog still showing counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Shows the question, answers it and returns God's reply. */
    private static String answer(GodActivity god, int rank) {
        // The first tap shows the question, which must quote the surname; the second submits the
        // typed rank.
        click(god, R.id.nextButton);
        assertTrue(text(god, R.id.commentsTextView).contains("「" + god.myoji + "」"));
        ((EditText) god.findViewById(R.id.answerEditText)).setText(Integer.toString(rank));
        click(god, R.id.nextButton);
        return text(god, R.id.commentsTextView);
    }

    @Test
    public void aRightAnswerOnTheSurnamesRealRankIsRewarded() throws Exception {
        GodActivity god = god();
        // The rank the screen holds must equal the rank the data table gives for its surname.
        assertEquals(data().getMyojiByKanji(god.myoji), god.rank);
        String reply = answer(god, god.rank);
        // Strips the fixed praise around the reward, so what is left is either a diamond amount or
        // an item name.
        String reward = reply.replaceFirst("^よくできたな。ご褒美に(.*)をやろう$", "$1");
        // A diamond reward must match the balance's excess over 1000; for example, a balance of
        // 1300 must read "300ダイヤ".
        boolean given = reward.equals((diamonds() - 1000) + "ダイヤ");
        // Otherwise the reward must be named as one of items 50, 2 or 54, and that item must now
        // be owned.
        for (int id : new int[] {50, 2, 54}) {
            given |= reward.equals(data().getItem(id).get("item_name")) && user().isOwnedItem(id);
        }
        assertTrue(reply, given);
        // One right answer from an unset counter leaves the counter at 2.
        assertEquals(2, prefs().getInt("godAntiqueCount", 0));
        assertEquals(1, user().getVillageHistory("11").size());
        click(god, R.id.nextButton);
        started(god, VillageActivity.class);
    }

    @Test
    public void everyFiftiethRightAnswerIsAnAntiqueNamedInTheReply() throws Exception {
        // A stored count of 50 makes this right answer the antique one, and the counter drops back
        // to 1 afterwards.
        prefs().edit().putInt("godAntiqueCount", 50).commit();
        GodActivity god = god();
        String reply = answer(god, god.rank);
        String antique = null;
        // Keeps the name of whichever antique 333 to 342 is now owned; the reply and the dialog
        // must both name it.
        for (int id = 333; id <= 342; id++) {
            antique = user().isOwnedItem(id) ? data().getItem(id).get("item_name").toString() : antique;
        }
        assertEquals("よくできたな。ご褒美に" + antique + "をやろう", reply);
        assertEquals("おめでとうございます。" + antique + "を手に入れました！",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());
        assertEquals(1, prefs().getInt("godAntiqueCount", 0));
    }

    @Test
    public void aFailedRequestOffersARetryAndAWrongAnswerWinsNothing() throws Exception {
        System.setProperty("gameServer.myojiCsv", "no-such-file.csv");
        GameServer.reset();
        GodActivity god;
        AlertDialog retry;
        try {
            GodActivity given = god();
            AlertDialog giveUp = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("アクセスできません", shadowOf(giveUp).getTitle().toString());
            // Giving up must start the village screen from the first instance.
            press(giveUp, DialogInterface.BUTTON_NEGATIVE);
            started(given, VillageActivity.class);

            // The second opening fails too and must show a new alert, not the earlier one.
            god = god();
            retry = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(giveUp, retry);
        } finally {
            System.clearProperty("gameServer.myojiCsv");
            GameServer.reset();
        }
        // Retry is pressed only after the property is cleared and the server reset, so this
        // request can succeed.
        press(retry, DialogInterface.BUTTON_POSITIVE);
        Start.waitFor(() -> !thinking());
        // After the retry, the latest dialog is a spinner that has since closed, and the loaded
        // rank matches the data table.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(data().getMyojiByKanji(god.myoji), god.rank);

        // One more than the true rank is wrong; no history row is written and the counter stays
        // unset.
        assertEquals("残念、不正解じゃ。次回は頑張るのじゃ", answer(god, god.rank + 1));
        assertEquals(0, user().getVillageHistory("11").size());
        assertEquals(-1, prefs().getInt("godAntiqueCount", -1));
    }
}
