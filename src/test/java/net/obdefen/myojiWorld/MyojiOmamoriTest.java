/*
 * Opens the resident amulet screen from the resident list and checks that an amulet purchase
 * enters the history only when BillingClient answers that it was paid. A resident is inserted and
 * picked from the list, and the fourth entry of its alert is chosen; the intent that starts builds
 * MyojiOmamoriActivity. The same choice is bought twice, first before BillingClient.answerPaid is
 * set and then after. Both the history list on screen and the stored history are read.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyojiOmamoriTest {

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
    }

    @Test
    public void residentsAmuletIsRecordedOnlyWhenItIsPaid() throws Exception {
        MyojiWorldUserData.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getAssets())
                .insertResident("田中", 2, "1", "0", "0");
        ResidentListActivity residents = Robolectric.buildActivity(ResidentListActivity.class).setup().get();
        ((ListView) residents.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Item index 3 of the resident's alert starts the amulet screen, and the next intent is
        // taken from the list activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        MyojiOmamoriActivity omamori = Robolectric.buildActivity(MyojiOmamoriActivity.class, shadowOf(residents).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView help = omamori.findViewById(R.id.howToUseWebView);
        // The help web view's client is handed the help page's asset URL, and the looper is then
        // idled so that whatever the client posts gets to run.
        shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "file:///android_asset/html/omamori.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("田中家の名前御守", ((TextView) omamori.findViewById(R.id.titleTextView)).getText().toString());
        ListView choices = omamori.findViewById(R.id.omamoriListView);
        ListView history = omamori.findViewById(R.id.historyListView);

        // Before answerPaid is set, buying choice 1 adds no history row.
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, history.getAdapter().getCount());

        BillingClient.answerPaid = true;
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("田中家の商売繁盛御守", ((Map) history.getAdapter().getItem(0)).get("name"));
        // The stored row for choice 1 carries product id omamori2, matching the 商売繁盛 name shown in
        // the list.
        Map row = (Map) SqliteUserData.getInstance(omamori, omamori.getAssets()).getOmamoriHistory().get(0);
        assertEquals("omamori2", row.get("productId"));
    }
}
