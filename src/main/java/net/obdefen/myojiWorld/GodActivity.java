/*
 * Runs the god quiz screen. On creation it picks a random rank from 1 to 9999 and looks up the
 * surname at that rank in the local surname data. It then asks the server in the background for
 * that surname's rank and, when a value comes back, replaces the local rank with it. The next
 * button drives the scene counter: the first press shows the question and answer field, the second
 * grades the typed rank and hands out a reward, and any later press returns to the village screen.
 * Rewards update the points, item and history records through the user data helper, and a win
 * counter in shared preferences forces an antique item on every fiftieth win.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 神様
 */
public class GodActivity extends TemplateGameMainActivity {

    /** 神様との勝負で戦った名字 */
    String myoji;
    /** 神様との勝負で戦った名字の順位 */
    int rank;

    /** 画面切り替え */
    int scene;

    /** 名字データ */
    MyojiWorldData myojiWorldData;
    /** 名字データ(SQLite) */
    SQLiteDatabase myojiWorldDataDb;

    /** ユーザデータ(SQLite) */
    MyojiWorldUserData myojiWorldUserData;
    /**
     * Readable handle taken from the user data helper in onCreate, next to the surname data
     * handle.
     */
    SQLiteDatabase myojiWorldUserDataDb;

    /** ダイアログ(準備中) */
    private ProgressDialog progressDialog;

    /**
     * 最初の画面で「名字由来netで確認」ボタン押下時のリスナー
     */
    View.OnClickListener myojiYuraiListener = new View.OnClickListener() {
        // Checks whether the other app is installed by asking the package manager for its info.
        // That call throws NameNotFoundException when the app is absent, and the catch then offers
        // the store page instead.
        public void onClick(View v) {

            // 名字アンドロイドの起動可否判定用
            PackageManager pm;

            pm = getPackageManager();
            try {
                pm.getApplicationInfo("net.obdefen.myojiAndroid",0);
                // myojiAndroidがインストール済みの場合
                Intent intent = new Intent();


                // These flags apply only to the explicit intent built just below. In the
                // plain-launch branch the intent is replaced by the one from
                // getLaunchIntentForPackage, so the flags are not carried over.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // 名字が引数で指定された場合
                if (myoji != null && myoji.length() != 0) {
                    // With a surname known, the other app's result screen is opened directly and
                    // the surname is passed under the key myojiKanji.
                    intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
                    intent.putExtra("myojiKanji", myoji);

                    // 評価ダイアログは表示しない
                    intent.putExtra("eval",false);

                } else {
                    // 起動するのみ
                    intent = pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
                }

                // myojiAndroid起動
                startActivityForResult(intent, 100);

            } catch (PackageManager.NameNotFoundException e) {
                // myojiAndroid未インストールの場合
                confirmMarketMyojiAndroid();
            }

        }
    };

    /**
     * 次へボタン押下時のリスナー
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        // Advances the quiz by one step per press, keyed on scene. scene is set to 1 in onCreate
        // and incremented at the end of every press, so 1 reveals the answer field, 2 grades the
        // answer, and 3 or more leaves for the village. Because grading runs only when scene is 2,
        // a single quiz can grant at most one reward.
        public void onClick(View v) {

            // 次へボタン
            Button nextButton = (Button) findViewById(R.id.nextButton);

            if (scene == 1) {
                // 1回目のタッチの場合
                EditText answerEditText = (EditText) findViewById(R.id.answerEditText);
                // The answer field stays hidden until this first press, so the question and the
                // input appear together.
                answerEditText.setVisibility(View.VISIBLE);

                // フォーカスが外れたらキーボードを閉じる
                answerEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                });

                Button myojiYuraiButton = (Button) findViewById(R.id.myojiYuraiButton);
                myojiYuraiButton.setVisibility(View.VISIBLE);
                nextButton.setText("OK");

                TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
                // The surname shown is the one looked up locally by rank in onCreate. By now the
                // rank to guess may have been replaced by the server's value for that surname.
                commentsTextView.setText("日本の家98％網羅の名字由来netでは" + 
                                         "\n" + "「" + myoji + "」" + "\n" + "は全国で何番目に多い家(名字)？");

                // About one press in three (random times 3 below 1) goes on to check for a hint.
                // The hint appears only if the saved spouseKind preference is the string 3, and it
                // states the current rank outright.
                double random = Math.random();
                if (random * 3 < 1) {
                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                    if (prefs.getString("spouseKind", "").equals("3")) {
                        new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme))
                            .setTitle("頭脳系伴侶からのヒント")
                            .setMessage(myoji + "さんは" + rank + "位って聞いたことあるよ")
                            .setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);
                    }

                }

            } else if (scene == 2) {
                // 2回目のイベントの場合
                EditText answerEditText = (EditText) findViewById(R.id.answerEditText);
                // The text is compared exactly as typed against the decimal form of rank. For rank
                // 42, the answer 42 wins, but 042 or 42 with a trailing space loses.
                String answer = answerEditText.getText().toString();

                // Hiding the input and the lookup button here leaves the third press with nothing
                // to do but navigate.
                answerEditText.setVisibility(View.GONE);
                Button myojiYuraiButton = (Button) findViewById(R.id.myojiYuraiButton);
                myojiYuraiButton.setVisibility(View.GONE);
                nextButton.setText("村マップに戻る");

                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (answer.equals(Integer.toString(rank))) {
                    // 正解の場合

                    // 村履歴に登録(勝利)
                    myojiWorldUserData.insertVillageHistory("神様との勝負に勝利しました", "11");

                    // 報酬決定
                    int rewardRandom = (int) (Math.random() * 50);
                    long ine = IneCrypt.getInePoints(GodActivity.this);

                    // The counter defaults to 1 and is saved as its value plus 1 after every win,
                    // so it counts wins since the last antique. The first win reads 1 and saves 2,
                    // and the fiftieth win reads 50 and triggers the antique branch.
                    int godAntiqueCount = prefs.getInt("godAntiqueCount", 1);

                    // カウントが50以上の場合、アンティークアイテム確定
                    if (godAntiqueCount >= 50) {
                        // Forcing 100 pushes the draw past every threshold into the antique
                        // branch. Otherwise rewardRandom stays in 0 to 49, and the antique branch
                        // is not reached.
                        rewardRandom = 100;
                    }

                    // 報酬毎に処理を分岐
                    String rewardName = "";
                    // With the draw in 0 to 49, the fifty values split into diamonds for 0-36 (37
                    // values), item 50 for 37-39 (3), item 2 for 40-45 (6) and item 54 for 46-49
                    // (4).
                    if (rewardRandom < 37) {
                        // 神様の減少値に応じたダイヤ報酬
                        int decreaseGod = (int) myojiWorldUserData.getDecreaseGod();
                        int rewardDia = 100;

                        if (decreaseGod != 0) {
                            // decreaseGod / 10 is integer division and the scaled random is
                            // truncated, so the bonus is a whole number of hundreds. For
                            // decreaseGod 35 the multiplier is 3, random times 3 truncates to 0, 1
                            // or 2, and the reward is 100, 200 or 300. Any value from 1 to 9 gives
                            // a multiplier of 0, which leaves the base 100.
                            rewardDia += (int) (Math.random() * (decreaseGod / 10)) * 100;
                        }

                        rewardName = rewardDia + "ダイヤ";

                        ine = ine + rewardDia;
                        // The new total is written through IneCrypt. The same total is recorded in
                        // the diamond history below as the balance after the reward.
                        IneCrypt.setInePoints(GodActivity.this, ine);
                        editor.commit();

                        // ダイア使用履歴登録
                        myojiWorldUserData.insertDiaUseHistory("5", "神様", "", "dia2.png", rewardDia, ine);

                    } else if (rewardRandom < 40) {
                        // 通報装置
                        myojiWorldUserData.insertItem(myojiWorldData.getItem(50));
                        rewardName = "通報装置";
                    } else if (rewardRandom < 46) {
                        // 銅のスコップ
                        myojiWorldUserData.insertItem(myojiWorldData.getItem(2));
                        rewardName = "銅のスコップ";
                    } else if (rewardRandom < 50) {
                        // 迷彩服
                        myojiWorldUserData.insertItem(myojiWorldData.getItem(54));
                        rewardName = "迷彩服";
                    } else {
                        // アンティークアイテムから抽選

                        // アイテムID 333から342まで
                        Map<String, Object> item = myojiWorldData.getItem((int) (Math.random() * 10) + 333);
                        // Item IDs are 333 plus the truncated random times 10, so each of 333
                        // through 342 is equally likely. The returned map's item_name, item_kind
                        // and item_image are all read below.
                        myojiWorldUserData.insertItem(item);
                        rewardName = item.get("item_name").toString();

                        // 正解ダイアログ
                        final Dialog resultDialog = new Dialog(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme));

                        // ダイアログの画面作成
                        resultDialog.setContentView(R.layout.result_dialog);
                        resultDialog.setTitle(null);

                        TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
                        titleTextView.setText("問題に正解");

                        TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
                        messageTextView.setText("おめでとうございます。" + item.get("item_name") + "を手に入れました！");

                        // The image folder follows item_kind. Kinds 1, 4, 5 and 6 each have their
                        // own folder, kinds 2 and 3 share item/2/, and any other kind leaves the
                        // path at the asset root.
                        try {
                            String dir = "";

                            // アイテム種別にフォルダ名を分岐
                            if (item.get("item_kind").toString().equals("1")) {
                                dir = "item/1/";

                            } else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                                dir = "item/2/";

                            } else if (item.get("item_kind").toString().equals("4")) {
                                dir = "item/4/";

                            } else if (item.get("item_kind").toString().equals("5")) {
                                dir = "item/5/";

                            } else if (item.get("item_kind").toString().equals("6")) {
                                dir = "item/6/";
                            }

                            // Any failure to open or decode this asset is swallowed by the catch,
                            // which leaves the dialog's image view as the layout defines it.
                            InputStream istr =  getResources().getAssets().open(dir + item.get("item_image").toString());
                            Bitmap bmp = BitmapFactory.decodeStream(istr);
                            SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bmp);
                            ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
                            imageView.setImageBitmap(sr.get());
                            istr.close();
                        } catch (Exception e) {
                            // 画像が存在しない場合は、ノーイメージ
                        }

                        // OKボタン
                        Button okButton = (Button)resultDialog.findViewById(R.id.okButton);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                resultDialog.dismiss();
                            }
                        });

                        // The dialog opens on top while the screen text below is still updated, so
                        // the reward message is already in place once the dialog is closed.
                        resultDialog.show();

                        // 村履歴に登録(神様報酬取得)
                        myojiWorldUserData.insertVillageHistory("神様から" + item.get("item_name") + "をもらいました", "11");

                        // アンティークアイテム取得のため、カウントを0にもどす
                        godAntiqueCount = 0;
                    }

                    // カウント+1を保存
                    editor.putInt("godAntiqueCount", godAntiqueCount + 1);
                    // After an antique the counter was set to 0, so this saves 1 and the count
                    // toward the next antique starts over.
                    editor.commit();

                    // 報酬メッセージ
                    TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
                    // rewardName holds the diamond amount, a fixed item name or the antique item's
                    // name, depending on the branch taken above.
                    commentsTextView.setText("よくできたな。ご褒美に" + rewardName + "をやろう");

                    // SNS
                    TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
                    // The share row appears only after a correct answer, and its three listeners
                    // are attached here rather than in onCreate.
                    tableLayout.setVisibility(View.VISIBLE);

                    Button twitterButton = (Button) findViewById(R.id.twitterButton);
                    twitterButton.setOnClickListener(tweetListener);                        //これを呼んでいるクラスのリスナーを登録

                    Button facebookButton = (Button) findViewById(R.id.facebookButton);
                    facebookButton.setOnClickListener(facebookListener);                    //これを呼んでいるクラスのリスナーを登録

                    Button lineButton = (Button) findViewById(R.id.lineButton);
                    lineButton.setOnClickListener(lineListener);                            //これを呼んでいるクラスのリスナーを登録

                } else {
                    // 不正解時のメッセージ
                    TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
                    // A wrong answer grants nothing and leaves the saved win counter unchanged.
                    commentsTextView.setText("残念、不正解じゃ。次回は頑張るのじゃ");
                }

            } else {
                // ３回目のタッチでMAPに戻る
                Intent intent = new Intent(GodActivity.this, VillageActivity.class);
                // finish removes this screen, so going back from the village does not return to
                // the completed quiz.
                startActivity(intent);
                finish();
            }

            // 次のイベントへ
            scene = scene + 1;

        }
    };

    /**
     * Twitterボタン押下時のリスナー
     */
    View.OnClickListener tweetListener = new View.OnClickListener() {
        // Opens the web tweet page through a view intent, with the message URL-encoded as UTF-8.
        // An encoding error or a missing handler is caught and only printed.
        public void onClick(View v) {
            try {
                getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/intent/tweet?text="
                                + URLEncoder.encode("【世界村を作ろう】神様との勝負に勝利しました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #世界村", "utf-8")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Facebookボタン押下時のリスナー
     */
    View.OnClickListener facebookListener = new View.OnClickListener() {
        // Builds the web feed-dialog URL. The description is the encoded message, and the link
        // parameter is already percent-encoded by hand. Any exception is printed and otherwise
        // ignored.
        public void onClick(View v) {
            try {
                getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
                                + URLEncoder.encode("【世界村を作ろう】神様との勝負に勝利しました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ", "utf-8")
                                + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld&redirect_uri=https://village-game.example"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * LINEボタン押下時のリスナー
     */
    View.OnClickListener lineListener = new View.OnClickListener() {
        // Checks for the LINE app by package name before building a line scheme URI. The inner
        // catch handles a missing app with a notice, and the outer catch only prints any other
        // failure, such as an encoding or launch error.
        public void onClick(View v) {
            try {
                PackageManager pm = getPackageManager();
                try {
                    // LINEがインストール済みか確認
                    pm.getApplicationInfo("jp.naver.line.android", 0);
                    getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    // The text goes into the URL's path, where '+' is not read as a space.
                    Uri uri = Uri.parse("line://msg/text/"
                            + URLEncoder.encode("【世界村を作ろう】神様との勝負に勝利しました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ", "utf-8").replace("+", "%20"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    // LINE未インストールの場合
                    new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme))
                        .setTitle("")
                        .setMessage("LINEがインストールされていません")
                        .setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AsyncTaskクラスを事前に読み込む
        try {
            // Loading AsyncTask on the main thread binds its static handler to the main looper,
            // which the onPostExecute callbacks rely on. The exception cannot arise on Android and
            // is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

        setContentView(R.layout.god);

        // 名字由来netで確認ボタンのイベントを設定
        Button myojiYuraiButton = (Button) findViewById(R.id.myojiYuraiButton);
        myojiYuraiButton.setOnClickListener(myojiYuraiListener);
        // 次に進むボタンのイベントを設定
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

        // イベント最初からスタート
        scene = 1;

        // 名字データ読み込み
        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        // Both data helpers are obtained through getInstance with the asset manager, and their
        // readable databases are opened before any lookup runs.
        myojiWorldDataDb = myojiWorldData.getReadableDatabase();

        // ユーザデータ読み込み
        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
        myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

        Math.random();

        ImageView godImageView = (ImageView) findViewById(R.id.godImageView);

        // 1〜9999位の順位をランダムに決定
        rank = (int) (Math.random() * 9999) + 1;
        // Math.random() times 9999 lies in 0 to just under 9999, so after truncation and the +1
        // the rank is 1 to 9999. The surname stored at that rank is the one the question names.
        myoji = myojiWorldData.getMyojiByRank(rank);

        // Starts the background request that may overwrite rank with the server's value for this
        // surname. Until it finishes, the progress dialog covers the screen.
        getData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * ASyncTaskの読み込み画面作成
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 is built here; any other id returns the superclass result.
        Dialog dialog = super.onCreateDialog(id);

        if (id == 0) {
            // プログレスダイアログの設定
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("読み込み中");
            progressDialog.setMessage("神様が問題を考えています。しばらくお待ち下さい…");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);

            return progressDialog;
        }

        return dialog;
    }

    /**
     * AsyncTaskで名字の順位を取得
     */
    private void getData() {
        // Fetches the surname's rank from the server on the thread pool executor, so the request
        // does not queue behind tasks on the serial executor. Each call builds a new task whose
        // result starts empty.
        AsyncTask<Void, Void, Void> getDetailAsyncTask = new AsyncTask<Void, Void, Void>() {
            // 実際の検索結果文字列
            String result = "";

            /**
             * doInBackgroundの前
             */
            protected void onPreExecute() {
                // Shows dialog id 0, which onCreateDialog builds, before the request begins.
                showDialog(0);
            }

            /**
             * doInBackground
             */
            protected Void doInBackground(Void... params) {

                // リクエストURL
                String requestUrl = getText(R.string.http).toString()
                        + getText(R.string.serverUrl).toString()
                        + "/mapp/searchResultJSON.htm?";
                try {
                    List<NameValuePair> nmParamList = new ArrayList<NameValuePair>();
                    nmParamList.add(new BasicNameValuePair("myojiKanji", myoji));
                    // The surname is form-encoded as UTF-8 into the myojiKanji query parameter,
                    // which is appended after the question mark.
                    String param = URLEncodedUtils.format(nmParamList, "UTF-8");

                    HttpGet req = new HttpGet(requestUrl + param);
                    // アンドロイドから呼んだことの分かるヘッダ
                    req.setHeader("ClientName", "myojiAndroid");

                    // タイムアウト値を設定
                    HttpParams httpParameters = new BasicHttpParams();
                    // Set the timeout in milliseconds until a connection is established.
                    int timeoutConnection = 50000;
                    // The connect timeout and the read timeout are each 50000 ms, so a stalled
                    // request can keep the progress dialog up for up to 50 seconds per phase.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    // Set the default socket timeout (SO_TIMEOUT)
                    // in milliseconds which is the timeout for waiting for data.
                    int timeoutSocket = 50000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);


                    CloseableHttpClient httpClient = new DefaultHttpClient(httpParameters);
                    // execute runs on the background thread. A network error or a non-200 status
                    // ends in the catch and leaves result empty.
                    HttpResponse res = httpClient.execute(req);

                    // ステータス200 正常時
                    if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        // 文字列で読み込み
                        result = EntityUtils.toString(res.getEntity(), "UTF-8");

                        System.out.println(result);

                    } else {
                        // ステータス200以外 異常時
                        throw new Exception("");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * doInBackgroundの後
             */
            protected void onPostExecute(Void unused) {
                // 進捗ダイアログの終了
                progressDialog.dismiss();
                JSONObject json = null;

                try {
                    // An empty result from a failed request makes the JSONObject constructor
                    // throw, which leads to the retry dialog in the catch.
                    json = new JSONObject(result);

                    // org.json's get throws JSONException for a missing RANK key, so that case
                    // also goes to the catch. This branch handles a RANK that is present but
                    // empty.
                    if (json.get("RANK") == null || json.get("RANK").toString().length() == 0) {
                        // 取得失敗(再試行)
                        new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme)).setCancelable(false)
                            .setTitle("アクセスできません")
                            .setMessage("ネットに繋がなくては問題が出せないぞ。もう一度試してみるかの？")
                            .setNegativeButton("諦める", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 村画面に戻る
                                    Intent intent = new Intent(GodActivity.this, VillageActivity.class);
                                    startActivity(intent);
                                    finish();
                                    return;
                                }
                            })
                            .setPositiveButton("もう一度", new DialogInterface.OnClickListener() {
                                // Retrying calls getData again, which shows the progress dialog
                                // and sends a fresh request for the same surname.
                                public void onClick(DialogInterface dialog, int which) {
                                    // 再試行選択時の処理
                                    getData();
                                }
                            })
                            .show().setCanceledOnTouchOutside(false);

                    } else {
                        // From here on rank is the server's value, used by the hint and the answer
                        // check. If no value arrives, the local rank chosen in onCreate stays.
                        rank = Integer.parseInt(json.get("RANK").toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    // The dialog is skipped while the activity is finishing, so none is attached
                    // to a closing window.
                    if (!isFinishing()) {
                        // 取得失敗(再試行)
                        new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme)).setCancelable(false)
                                .setTitle("アクセスできません")
                                .setMessage("ネットに繋がなくては問題が出せないぞ。もう一度試してみるかの？")
                                .setNegativeButton("諦める", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 村画面に戻る
                                        Intent intent = new Intent(GodActivity.this, VillageActivity.class);
                                        startActivity(intent);
                                        finish();
                                        return;
                                    }
                                })
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    // This positive button is labelled OK but retries exactly as
                                    // the one in the branch above does.
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 再試行選択時の処理
                                        getData();
                                    }
                                })
                                .show().setCanceledOnTouchOutside(false);
                    }

                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 名字由来netアプリ未インストール時のマーケット誘導ダイアログ
     */
    private void confirmMarketMyojiAndroid() {
        // Offers to open the store page for the other app. Choosing no just closes the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.MyDialogTheme));
        alertDialogBuilder.setTitle(R.string.myoji_android_not_installed);
        alertDialogBuilder.setMessage(R.string.myoji_android_confirm_goto_market);
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, null);

        alertDialogBuilder.create().show();
    }

}
