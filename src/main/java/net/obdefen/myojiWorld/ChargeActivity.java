/*
 * Runs the diamond charge screen. A WebView loads a server page, and taps on its product links
 * start an in-app purchase through BillingManager. When purchases come back, UpdateListener takes
 * the last purchase of a known product, consumes it, credits its diamond amount to the local
 * balance (doubled when isSale is set), logs the credit, refreshes the title and posts the
 * purchase to the server. The charge button does the same crediting for charges the server still
 * lists as unapplied, and reports each paymentId back through applyCharge. The isSale value read
 * in onCreate decides both the page URL and the doubling on both paths.
 */
package net.obdefen.myojiWorld;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The screen's menu listeners and pointRecordsInsert are not declared here, so they come from
 * TemplateGameMainActivity.
 */
public class ChargeActivity extends TemplateGameMainActivity {
    //BASE64ENCODE後の公開鍵
    private static final String BILLING_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkxl0BNXJrXuQAUmhOMHWP64b2W44MQbpHQySHEdiJuvfAM9AsXETEvn2FsOY+Z4nC2yJRfw+pnB5Tw0ABukcyOFjkwjNn1w7J6xW8TQqthkTwfcimJOKjHXWkupXBHRxhwVCmohQia0zmSV+UUTHRacqbTJCD9AW0HCQSP5a/R9kbcPZSP4BO0tF4RBR3FVcXdyqozWKNwkEr4bSo9ViId20UrOGBbOa8scAelmLIRLWDbaj4kJE/5S8qlkeZvWLbtLSf+RoAkWDte/ivkKOiGztmCMm0UxENSrgXm/HYxPFl+T0E3O86zXN45TBegmVSq0Siiol7fSCE5qfKtcIbQIDAQAB";

    /**
     * Created lazily in onCreateDialog for id 0 and dismissed in the charge task's onPostExecute,
     * so showDialog(0) must run before that dismiss.
     */
    private ProgressDialog progressDialog;//ダイアログ

    // ご購入用の定義
    private BillingManager mBillingManager;
    /**
     * Receives setup and purchase callbacks from BillingManager; it is passed into the manager's
     * constructor, so it is built first in onCreate.
     */
    private UpdateListener mUpdateListener;
    static final int RC_REQUEST = 10001;
    /**
     * Set to true only by onBillingClientSetupFinished; it starts false for each new activity
     * instance.
     */
    boolean isBillingManagerActive = false;
    /**
     * Shared user-data object; each credit on either path appends one diamond history row through
     * it.
     */
    MyojiWorldUserData myojiWorldUserData;
    /**
     * A copy of the application's flag taken once in onCreate, so changing the application flag
     * later does not affect an activity that is already open.
     */
    boolean isSale = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge);
        // Must come before the BillingManager line, because the manager is given this listener
        // when it is built.
        mUpdateListener = new UpdateListener();
        mBillingManager = new BillingManager(this, mUpdateListener);
        //オブジェクト初期化
        myojiWorldUserData = MyojiWorldUserData.getInstance(this, this.getResources().getAssets());
        MyojiWorldApplication application = (MyojiWorldApplication) this.getApplication();
        // Read before the page URL is chosen and before any credit can run, so both use the same
        // sale state.
        isSale = application.isSale;
        WebView webView;
        webView = (WebView) findViewById(R.id.webView);
        // 課金購入画面を表示される
        if (isSale) {
            // The only difference from the other URL is the trailing sale=true parameter.
            webView.loadUrl(getText(R.string.http).toString() + getText(R.string.serverUrl)
                    + "/myojiWorldWeb/chargeAndroid.htm?omamori=true&small=true&sale=true");
        } else {
            webView.loadUrl(getText(R.string.http).toString() + getText(R.string.serverUrl)
                    + "/myojiWorldWeb/chargeAndroid.htm?omamori=true&small=true");
        }
        // JavaScriptを有効にする
        webView.getSettings().setJavaScriptEnabled(true);
        // ScrollBarのStyleを0にする
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Every navigation inside the page is intercepted, and this method returns true on every
        // branch, so the WebView itself never leaves the charge page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            // 画面遷移時処理
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is swallowed without any action.
                if (url == null) {
                    return true;
                }
                // 課金ボタン処理
                String productId = null;
                // The product is picked by substring match on the page name. For example, a link
                // ending in "/10213.htm" sets productId to "10213" and falls through to the
                // purchase call below.
                if (url.contains("10210.htm")) {
                    productId = "10210";
                } else if (url.contains("10211.htm")) {
                    productId = "10211";
                } else if (url.contains("10212.htm")) {
                    productId = "10212";
                } else if (url.contains("10213.htm")) {
                    productId = "10213";
                } else if (url.contains("10214.htm")) {
                    productId = "10214";
                } else if (url.contains("10215.htm")) {
                    productId = "10215";
                } else if (url.contains("10216.htm")) {
                    productId = "10216";
                } else if (url.contains("10217.htm")) {
                    productId = "10217";
                } else if (url.contains("10218.htm")) {
                    productId = "10218";
                } else if (url.contains("10219.htm")) {
                    productId = "10219";
                }
                // お守り花ボタン処理
                else if (url.contains("myojiOmamori.htm")) {
                    // The omamori link opens a native activity instead of loading inside the
                    // WebView, and returns before any purchase starts.
                    Intent intent = new Intent(ChargeActivity.this, MyojiOmamoriActivity.class);
                    startActivity(intent);
                    return true;
                } else {
                    // Any other URL is swallowed, so productId is never null when the purchase
                    // call below runs.
                    return true;
                }
                // Only starts the purchase flow. The result arrives later, asynchronously, in
                // UpdateListener.onPurchasesUpdated, which does the crediting.
                mBillingManager.initiatePurchaseFlow(productId, "inapp");
                return true;
            }
        });
        SharedPreferences settings = this.getSharedPreferences(this.getText(R.string.prefs_name).toString(), 0);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        // Shows the current balance from IneCrypt. Both credit paths rebuild the same text after
        // changing the balance.
        titleTextView.setText("ダイヤチャージ　現在" + IneCrypt.getInePoints(this) + "ダイヤ");

        // チャージボタン
        Button chargeButton = (Button) findViewById(R.id.chargeButton);
        chargeButton.setOnClickListener(chargeListener);

        // 各種ボタン
        ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
        // These six listeners are inherited fields, so they must already be set when onCreate
        // runs.
        menuMainImageButton.setOnClickListener(menuMainListener);
        ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);
        ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);
        ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);
        ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
        ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
        menuBbsImageButton.setOnClickListener(menuBbsListener);

        // A second way into the same omamori activity that the page link opens.
        findViewById(R.id.omamoriButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChargeActivity.this, MyojiOmamoriActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the billing manager when the activity ends, so no purchase callbacks reach a
        // destroyed screen through it.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }


    // Activityを表示しているときの処理
    @Override
    public void onStart() {
        super.onStart();
    }

    // Activityを表示していないときの処理
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 0 falls through to the superclass dialog.
        Dialog dialog = super.onCreateDialog(id);
        // Id 0 is the progress dialog shown while the charge button's task runs.
        if (id == 0) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return progressDialog;
        }
        return dialog;
    }

    /**
     * Gets the charges the server still lists as unapplied for this uuid, then credits each one
     * locally and acknowledges it.
     */
    View.OnClickListener chargeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // サーバーから未適用のチャージを取得
            new AsyncTask<Void, Void, Void>() {
                // Stays "" if charge() throws. new JSONArray("") then throws a JSONException,
                // which is caught, so nothing is credited and the title is left unchanged.
                String result = "";
                @Override
                protected void onPreExecute() {
                    // The first call creates progressDialog through onCreateDialog(0); later calls
                    // reuse it.
                    showDialog(0);
                }
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Runs on a pool thread so the network request stays off the UI thread.
                        // charge() returns null if its request fails.
                        result = charge();
                    } catch (Exception e) {
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void v) {
                    progressDialog.dismiss();
                    List<String> orders = new ArrayList<String>();
                    try {
                        // The response must be a JSON array of objects, each with string fields
                        // itemNumber and paymentId.
                        JSONArray jsonArray = new JSONArray(result);
                        SharedPreferences settings = ChargeActivity.this.getSharedPreferences(ChargeActivity.this.getText(R.string.prefs_name).toString(), 0);
                        SharedPreferences.Editor editor = settings.edit();
                        // Entries are handled in order. If an entry lacks a key, the JSONException
                        // ends the loop, and earlier entries stay credited and acknowledged.
                        for(int i = 0; i < jsonArray.length(); i++) {
                            String item = jsonArray.getJSONObject(i).getString("itemNumber");
                            // The balance is re-read on each pass, so credits add up. For example,
                            // from 100 diamonds, two "10219" entries without a sale give 930 and
                            // then 1760.
                            long points = IneCrypt.getInePoints(ChargeActivity.this);
                            int amount = 0;
                            // Each amount is bonus plus base. For example, "10214" gives 2000 +
                            // 16000 = 18000, or 36000 when isSale is set.
                            if (item.equals("10210")) {
                                amount = 100 + 2000;
                            } else if (item.equals("10211")) {
                                amount = 200 + 3400;
                            } else if (item.equals("10212")) {
                                amount = 500 + 5500;
                            } else if (item.equals("10213")) {
                                amount = 500 + 7500;
                            } else if (item.equals("10214")) {
                                amount = 2000 + 16000;
                            } else if (item.equals("10215")) {
                                amount = 3000 + 27000;
                            } else if (item.equals("10216")) {
                                amount = 5000 + 50000;
                            } else if (item.equals("10217")) {
                                amount = 10000 + 110000;
                            } else if (item.equals("10218")) {
                                amount = 0 + 400;
                            } else if (item.equals("10219")) {
                                amount = 30 + 800;
                            }
                            // An itemNumber not in the table leaves amount at 0, so no credit or
                            // history row is written, but its paymentId is still sent below.
                            if (amount != 0) {
                                if (isSale) {
                                    // The int is doubled before widening to long. The largest
                                    // amount, 120000, doubles to 240000, well within int range.
                                    long addPoints = amount * 2;
                                    long total = points + addPoints;
                                    IneCrypt.setInePoints(ChargeActivity.this, total);
                                    // The new total and the added diamonds are recorded with type
                                    // code "20", the same as the purchase path.
                                    pointRecordsInsert(total, addPoints, "20", 0);
                                    myojiWorldUserData.insertDiaUseHistory("4", "チャージ" + amount + "ダイヤx2", "", "dia7.png", addPoints, total);
                                } else {
                                    long addPoints = amount;
                                    long total = points + addPoints;
                                    IneCrypt.setInePoints(ChargeActivity.this, total);
                                    pointRecordsInsert(total, addPoints, "20", 0);
                                    myojiWorldUserData.insertDiaUseHistory("4", "チャージ" + amount + "ダイヤ", "", "dia7.png", addPoints, total);
                                }
                            }
                            editor.commit();

                            // 適用済みをサーバーへ送信
                            int paymentId = Integer.parseInt(jsonArray.getJSONObject(i).getString("paymentId"));
                            // Starts a separate fire-and-forget task for each entry, after that
                            // entry has been credited locally.
                            applyCharge(paymentId);
                        }
                        // Refreshed once, after the whole array has been handled.
                        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
                        titleTextView.setText("ダイヤチャージ　現在" + IneCrypt.getInePoints(ChargeActivity.this) + "ダイヤ");
                    } catch (JSONException e) {
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    // サーバーからItem内容取得
    public String charge() {
        // Returns null if building or sending the request throws; otherwise returns whatever
        // NetworkUtil.getData() gives back.
        String result = null;
        try {
            final String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiWorldWeb/chargeJSON.htm?";
            NetworkUtil http = new NetworkUtil();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences settings = ChargeActivity.this.getSharedPreferences(ChargeActivity.this.getText(R.string.prefs_name).toString(), 0);
            // The only parameter is the device uuid from preferences, or "" if none is stored.
            params.add(new BasicNameValuePair("uuid", settings.getString(ChargeActivity.this.getText(R.string.uuid).toString(), "")));
            http.doGetHttp(url, params);
            result = http.getData();
        } catch (Exception e) {
        }
        return result;
    }

    // 支払いIDをサーバーへ送信する
    public void applyCharge(final int paymentId) {
        // Sends the uuid and paymentId to applyCharge.htm. The response is stored in result but
        // nothing acts on it, and errors are caught inside doInBackground.
        new AsyncTask<Void, Void, Void>() {
            String result = "";

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    final String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiWorldWeb/applyCharge.htm?";
                    NetworkUtil http = new NetworkUtil();
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    SharedPreferences settings = ChargeActivity.this.getSharedPreferences(ChargeActivity.this.getText(R.string.prefs_name).toString(), 0);
                    params.add(new BasicNameValuePair("uuid", settings.getString(ChargeActivity.this.getText(R.string.uuid).toString(), "")));
                    params.add(new BasicNameValuePair("paymentId", Integer.toString(paymentId)));
                    http.doGetHttp(url, params);
                    result = http.getData();
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ※課金用内部クラス
    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            // Called by BillingManager when its client setup completes.
            isBillingManagerActive = true;
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            // 後ろから順に見て、最初に該当した購入だけを処理する
            for (int ind = purchaseList.size() - 1; ind >= 0; ind--) {
                // Preferences are fetched inside the loop because the POST task below captures
                // them.
                Purchase purchase = purchaseList.get(ind);
                SharedPreferences settings = ChargeActivity.this.getSharedPreferences(
                        ChargeActivity.this.getText(R.string.prefs_name).toString(), 0);
                final String orderId = purchase.getOrderId();
                // Only the first SKU of a purchase is checked against the accepted IDs.
                final String productId = purchase.getSkus().get(0);
                final long purchaseTime = purchase.getPurchaseTime();
                // The original JSON and its signature are captured here so the background POST
                // below can send them.
                final String signedData = purchase.getOriginalJson();
                final String signature = purchase.getSignature();
                // The same ten IDs that the WebView links can launch.
                List<String> productIds = new ArrayList<>();
                productIds.add("10210");
                productIds.add("10211");
                productIds.add("10212");
                productIds.add("10213");
                productIds.add("10214");
                productIds.add("10215");
                productIds.add("10216");
                productIds.add("10217");
                productIds.add("10218");
                productIds.add("10219");
                // Purchases of other products are skipped, and the loop moves on to earlier
                // entries.
                if (productIds.contains(productId)) {
                    // トークンをコンシュームする
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());

                    // 購入額の取得
                    SharedPreferences.Editor editor = settings.edit();
                    // The balance is read after the consume call is issued, not after consumption
                    // finishes.
                    long points = IneCrypt.getInePoints(ChargeActivity.this);
                    int amount = 0;
                    // The same bonus-plus-base table as the charge button path. For example,
                    // "10219" adds 830, or 1660 when isSale is set.
                    if (productId.equals("10210")) {
                        amount = 100 + 2000;
                    } else if (productId.equals("10211")) {
                        amount = 200 + 3400;
                    } else if (productId.equals("10212")) {
                        amount = 500 + 5500;
                    } else if (productId.equals("10213")) {
                        amount = 500 + 7500;
                    } else if (productId.equals("10214")) {
                        amount = 2000 + 16000;
                    } else if (productId.equals("10215")) {
                        amount = 3000 + 27000;
                    } else if (productId.equals("10216")) {
                        amount = 5000 + 50000;
                    } else if (productId.equals("10217")) {
                        amount = 10000 + 110000;
                    } else if (productId.equals("10218")) {
                        amount = 0 + 400;
                    } else if (productId.equals("10219")) {
                        amount = 30 + 800;
                    }
                    // Always non-zero here, because productId already passed the list check above.
                    if (amount != 0) {
                        if (isSale) {
                            long addPoints = amount * 2;
                            long total = points + addPoints;
                            IneCrypt.setInePoints(ChargeActivity.this, total);
                            pointRecordsInsert(total, addPoints, "20", 0);
                            myojiWorldUserData.insertDiaUseHistory("4", "チャージ" + amount + "ダイヤx2", "", "dia7.png", addPoints, total);
                        } else {
                            long addPoints = amount;
                            long total = points + addPoints;
                            IneCrypt.setInePoints(ChargeActivity.this, total);
                            pointRecordsInsert(total, addPoints, "20", 0);
                            myojiWorldUserData.insertDiaUseHistory("4", "チャージ" + amount + "ダイヤ", "", "dia7.png", addPoints, total);
                        }
                    }
                    editor.commit();

                    // Shows the updated balance right after the credit, before the server POST.
                    TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
                    titleTextView.setText("ダイヤチャージ　現在" + IneCrypt.getInePoints(ChargeActivity.this) + "ダイヤ");

                    // 購入成功したことをサーバーに伝える
                    new AsyncTask<Void, Void, Void>() {
                        // Stays "" if the POST throws, which onPostExecute's length check then
                        // skips.
                        String result = "";

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // Unlike the other requests, this one is a form-encoded POST with
                                // a UTF-8 body.
                                final String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiWorldWeb/purchaseGooglePlay.htm";
                                HttpClient httpClient = HttpClients.createDefault();
                                HttpPost httpPost = new HttpPost(url);
                                List<NameValuePair> list = new ArrayList<NameValuePair>();
                                // settings, orderId, productId and the other captured values are
                                // effectively final, which lets this anonymous task read them.
                                list.add(new BasicNameValuePair("uuid", settings.getString(ChargeActivity.this.getText(R.string.uuid).toString(), "")));
                                list.add(new BasicNameValuePair("orderId", orderId));
                                list.add(new BasicNameValuePair("productId", productId));
                                list.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                                list.add(new BasicNameValuePair("signedData", signedData));
                                list.add(new BasicNameValuePair("signature", signature));
                                // From this path, applied is always sent as "1".
                                list.add(new BasicNameValuePair("applied", "1"));
                                try {
                                    // Java guarantees UTF-8 support, so the catch below does not
                                    // fire for this charset.
                                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
                                    httpPost.setEntity(entity);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // 送信 & レスポンス取得
                                HttpResponse httpResponse = httpClient.execute(httpPost);
                                HttpEntity entity = httpResponse.getEntity();
                                result = EntityUtils.toString(entity, "UTF-8");

                            } catch (Exception e) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            // A failure body is recognised only by an exact string match on the
                            // whole response.
                            if (result != null && result.length() != 0) {
                                if (result.equals("{\"result\":\"fail\"}")) {
                                    // 失敗時も何もしない
                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Ends the method after the first matching purchase from the end of the list.
                    // Any earlier purchases of known products in the same list are not consumed or
                    // credited by this call.
                    return;
                }
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }
    }
}
