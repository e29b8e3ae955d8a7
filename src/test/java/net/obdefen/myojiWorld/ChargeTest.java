/*
 * Robolectric tests of the diamond shop against a local GameServer. open sets the application's
 * sale flag and builds ChargeActivity, tapProduct passes a product link to the page's
 * WebViewClient as the player's tap would, and charge presses the charge button; each helper then
 * lets background work settle. BillingClient.answerPaid, set by the test, controls whether the
 * billing answer for a tapped product is paid. The player id "me" is stored in setUp so that
 * server records can be matched to this player.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ChargeTest {

    /**
     * Set by open; every other helper reads it, so open must come first.
     */
    ChargeActivity activity;

    @Before
    public void setUp() throws Exception {
        Start.prepareHost();
        // The same id the tests pass to GameServer.addPendingCharge and expect back in server
        // records.
        RuntimeEnvironment.getApplication().getSharedPreferences("myojiWorld", Context.MODE_PRIVATE).edit().putString("uuid", "me").commit();
    }

    void open(boolean sale) throws Exception {
        ((MyojiWorldApplication) RuntimeEnvironment.getApplication()).isSale = sale;
        activity = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        RankingTest.settle();
    }

    /** The player taps a product link on the shop page. */
    void tapProduct(String productId) throws Exception {
        WebView shop = activity.findViewById(R.id.webView);
        // True means the activity handles the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(shop).getWebViewClient().shouldOverrideUrlLoading(shop, "http://localhost/myojiWorldWeb/" + productId + ".htm"));
        RankingTest.settle();
    }

    void charge() throws Exception {
        activity.findViewById(R.id.chargeButton).performClick();
        RankingTest.settle();
    }

    long balance() {
        return IneCrypt.getInePoints(activity);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString();
    }

    List<Map<String, Object>> history() {
        return MyojiWorldUserData.getInstance(activity, activity.getAssets()).getDiaUseHistory();
    }

    @Test
    public void anUnpaidPurchaseCreditsNothingAndTheChargeButtonCreditsThePendingCharge() throws Exception {
        open(false);
        WebView shop = activity.findViewById(R.id.webView);
        assertEquals("http://localhost/myojiWorldWeb/chargeAndroid.htm?omamori=true&small=true", shadowOf(shop).getLastLoadedUrl());
        tapProduct("10210");
        // The tap credits nothing, writes no history row and reports no purchase to the server.
        assertEquals(0, balance());
        assertEquals(0, history().size());
        assertEquals(0, GameServer.purchases().size());

        GameServer.addPendingCharge("me", "10212");
        charge();
        // Without the sale, product 10212 credits 6000 diamonds to an empty balance, so the title
        // shows 6000.
        assertEquals(6000, balance());
        assertEquals("ダイヤチャージ　現在6000ダイヤ", title());
        assertEquals("チャージ6000ダイヤ", history().get(0).get("item_name"));
        // Crediting removes the charge from the server's pending list.
        assertEquals(0, GameServer.pendingCharges("me").size());
        Map<String, String> record = GameServer.pointRecords().get(0);
        // The record reads player id, balance after, amount added and kind 20.
        assertEquals("me/6000/6000/20", record.get("uuid") + "/" + record.get("points") + "/" + record.get("addPoints") + "/" + record.get("kind"));
    }

    @Test
    public void aPaidPurchaseOnSaleIsCreditedTwiceItsAmountRecordedAndReported() throws Exception {
        BillingClient.answerPaid = true;
        // Starting from 100, a sale purchase of product 10210 credits 2100 x 2 = 4200, giving
        // 4300.
        IneCrypt.setInePoints(RuntimeEnvironment.getApplication(), 100);
        open(true);
        assertEquals("http://localhost/myojiWorldWeb/chargeAndroid.htm?omamori=true&small=true&sale=true",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        tapProduct("10210");
        assertEquals(4300, balance());
        assertEquals("ダイヤチャージ　現在4300ダイヤ", title());
        Map<String, Object> row = history().get(0);
        // The history row holds the name with the x2 mark, the amount added and the balance after.
        assertEquals("チャージ2100ダイヤx2 4200 4300", row.get("item_name") + " " + row.get("dia") + " " + row.get("current_dia"));
        assertEquals("4300/4200/20", GameServer.pointRecords().get(0).get("points") + "/"
                + GameServer.pointRecords().get(0).get("addPoints") + "/" + GameServer.pointRecords().get(0).get("kind"));
        Map<String, String> purchase = GameServer.purchases().get(0);
        // The server receives this player's purchase of 10210, marked applied with 1 and given a
        // non-empty order id.
        assertEquals("me 10210 1", purchase.get("uuid") + " " + purchase.get("productId") + " " + purchase.get("applied"));
        assertTrue(purchase.get("orderId").length() > 0);
    }

    @Test
    public void pendingChargesAreCreditedOnceAndOnlyToTheirPlayer() throws Exception {
        GameServer.addPendingCharge("me", "10210");
        GameServer.addPendingCharge("me", "10219");
        GameServer.addPendingCharge("other", "10217");
        open(true);
        charge();
        // On sale each credit is doubled: (2100 + 830) x 2 = 5860. The charge for "other" is not
        // credited here.
        assertEquals((2100 + 830) * 2, balance());
        assertEquals(2, history().size());
        charge();
        // A second press finds nothing pending for "me", so the balance and the history stay the
        // same.
        assertEquals((2100 + 830) * 2, balance());
        assertEquals(2, history().size());
        // The other player's charge stays pending.
        assertEquals(1, GameServer.pendingCharges("other").size());
    }
}
