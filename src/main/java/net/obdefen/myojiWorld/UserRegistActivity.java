/*
 * Collects a village name, nickname, sex, prefecture and spouse name and registers them with the
 * server on a worker thread. On a "success" reply it stores the profile locally and moves to the
 * game start screen. The register click listener fills the shared form fields and then starts a
 * Thread running run(), which calls doRegist and posts an empty message. The Handler then reads
 * the shared result field on the main thread, so the fields must be set before the thread starts.
 * Privacy and terms texts are fetched by separate AsyncTasks that share the same progressDialog
 * field with the registration flow.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

/**
 * Implements Runnable so the activity itself is the body of the registration thread started from
 * the register button.
 */
public class UserRegistActivity extends TemplateActivity
            implements Runnable {

    /**
     * Reply text from doRegist; the worker thread sets it in run() just before posting the
     * message, and the handler reads it only after that. A null value means the request threw.
     */
    String result;

    // ユーザ情報データベース
    SQLiteDatabase myojiWorldUserDataDb;
    MyojiWorldUserData myojiWorldUserData;
    SQLiteDatabase myojiWorldDataDb;
    MyojiWorldData myojiWorldData;

    /**
     * A fresh random value is assigned on every register tap, before validation runs; the handler
     * later stores whatever this field holds as the local user id.
     */
    String uuid = "";
    String myoji = "";
    String nickname = "";
    /**
     * Sex code sent and stored as text: "0" when radio0 is checked, "1" for any other choice. The
     * initial "0" is overwritten on every tap.
     */
    String sex = "0";
    /**
     * Spinner position as a decimal string, "1" to "47" once validation passes; it is sent
     * unpadded to the server and stored locally zero-padded.
     */
    String prefecture = "";
    String spouseName = "";

    /**
     * Index 0 is an empty entry meaning nothing chosen, which validation rejects; positions 1 to
     * 47 follow this list's order, so reordering it changes the codes sent and stored.
     */
    private String[] prefectureStrings = {"", "北海道", "青森県", "岩手県", "宮城県", "秋田県",
            "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県",
            "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県",
            "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県",
            "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県",
            "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県",
            "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県",
            "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"};

    /**
     * Shared by the registration flow and both document loaders; each new dialog replaces the
     * previous reference, and each finishing task dismisses whichever dialog the field holds at
     * that moment.
     */
    private ProgressDialog progressDialog;

    /**
     * Handler() without a Looper binds to the thread that constructs the activity, the main
     * thread, so handleMessage can show dialogs. It ignores the message content and only inspects
     * result.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();

            // A null result covers any exception in doRegist. Empty, "fail", "mailaddress-error"
            // and any unknown reply all show the same retry message, and only the exact text
            // "success" proceeds.
            if(result == null || result.length() == 0 || result.equals("fail")) {
                new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("登録できませんでした。再度お試しください。")
                        .setNeutralButton("OK", null)
                        .show().setCanceledOnTouchOutside(false);
            } else if(result.equals("mailaddress-error")) {
                new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("登録できませんでした。再度お試しください。")
                        .setNeutralButton("OK", null)
                        .show().setCanceledOnTouchOutside(false);
            } else if(result.equals("success")){
                // Webで登録できたので、ローカルにも登録する

                SharedPreferences prefs =
                        getSharedPreferences(getText(R.string.prefs_name).toString(),
                                Context.MODE_PRIVATE);
                // All preference writes below stay pending until commit() near the end, which
                // writes them as one batch.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(getText(R.string.uuid).toString(), uuid);
                edit.putString("sex", sex);
                edit.putString("nickname", nickname);
                edit.putString("myoji", myoji);

                // ポイント付与
                IneCrypt.setInePoints(UserRegistActivity.this, 500L);

                // 居住者（主）を登録
                myojiWorldUserData.insertResident(myoji, 2,"1","0","1");

                // 配偶者の特技を計算
                int rank = myojiWorldData.getMyojiByKanji(myoji);
                // Maps the surname's dictionary rank to a spouse-kind code: rank 300 gives "4",
                // 750 gives "1", 1200 gives "2", and 0 gives "3". The bounds are exclusive, so
                // rank 500 gives "4", 501 and 1000 give "1", and 1001 gives "2".
                String spouseKind;
                if(rank == 0) {
                    spouseKind = "3";       // 辞書にない姓
                } else if(rank < 501) {
                    spouseKind = "4";       // 500位以内
                } else if(rank < 1001) {
                    spouseKind = "1";       // 1000位以内
                } else {
                    spouseKind = "2";
                }

                // 伴侶名等を登録
                edit.putString("spouseKind", spouseKind);
                edit.putString("spouseName", spouseName);
                edit.putInt("officeRank", 0);
                // Zero-pads the position to two digits, so "7" becomes "07" while "13" stays "13".
                // The parse always succeeds because prefecture was built with Integer.toString
                // from a nonzero spinner position.
                edit.putString("prefecture", String.format("%1$02d", Integer.parseInt(prefecture)));

                // The resident row and this history row go straight into the user database, before
                // the preferences are committed.
                myojiWorldUserData.insertVillageHistory(myoji + "村が作られました", "1");

                // Persists the uuid, profile, spouse and prefecture values together;
                // GameStartActivity is reached only after this, from the dialog below.
                edit.commit();

                // The listener moves on only when OK is pressed, so the user sees the completion
                // message before leaving.
                CompletedListener completedListener = new CompletedListener();

                new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                        .setTitle("村登録完了")
                        .setMessage("登録完了しました")
                        .setNeutralButton("OK", completedListener)
                        .show().setCanceledOnTouchOutside(false);
            } else {
                new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("登録できませんでした。再度お試しください。")
                        .setNeutralButton("OK", null)
                        .show().setCanceledOnTouchOutside(false);
            }

        }
    };

    /**
     * Reads every field from the views on each tap and assigns a new uuid. It then checks the
     * village name, nickname, prefecture and spouse name in that order and stops at the first
     * missing one with its own dialog. Only when all four pass does it show the progress dialog
     * and start the worker thread.
     */
    View.OnClickListener registListener = new View.OnClickListener() {
        public void onClick(View view) {
            EditText myo = (EditText)findViewById(R.id.myojiText);
            myoji = myo.getText().toString();
            EditText nick = (EditText)findViewById(R.id.nicknameText);
            nickname = nick.getText().toString();
            RadioGroup sexItems = (RadioGroup) findViewById(R.id.sexRadioGroup);

            Spinner spinner = (Spinner)findViewById(R.id.prefectureSpinner);
            // The selected position is the index into prefectureStrings; it is kept as text here
            // and compared with 0 below.
            prefecture = Integer.toString(spinner.getSelectedItemPosition());

            EditText spouseEt = (EditText)findViewById(R.id.spouseNameText);
            spouseName = spouseEt.getText().toString();

            if (sexItems.getCheckedRadioButtonId() == R.id.radio0) {
                sex = "0";
            } else {
                sex = "1";
            }

            uuid = UUID.randomUUID().toString();
            if(myoji.length() == 0) {
                new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("村の名前は必ず入力してください。")
                        .setNeutralButton("OK", null)
                        .show().setCanceledOnTouchOutside(false);
            } else if(nickname.length() == 0) {
                new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("ニックネームは必ず入力してください。")
                        .setNeutralButton("OK", null)
                        .show().setCanceledOnTouchOutside(false);
            } else if(spinner.getSelectedItemPosition() == 0) {
                new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("都道府県を選択してください")
                        .setNeutralButton("OK", null)
                        .show().setCanceledOnTouchOutside(false);
            } else if(spouseName.length() == 0) {
                new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("伴侶の名前を入力してください")
                        .setNeutralButton("OK", null)
                        .show().setCanceledOnTouchOutside(false);
            } else {
                // The dialog is created before the thread starts, so it already exists when the
                // handler dismisses it.
                progressDialog = new ProgressDialog(UserRegistActivity.this);
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("登録中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();

                // 通信処理開始（スレッド）
                Thread thread = new Thread(UserRegistActivity.this);
                // The request runs off the main thread, so the UI stays responsive; the thread
                // executes run() on this activity.
                thread.start();
            }

        }
    };

    /**
     * The privacy and terms buttons start a fresh download on every tap; the text is not kept
     * between taps.
     */
    View.OnClickListener privacyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPrivacyDialog();
        }
    };


    View.OnClickListener termsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showTermsDialog();
        }
    };

    /**
     * Cancel closes the screen without saving anything. The back key does nothing here, so this
     * button is the way out before registering.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Handles the completion dialog, which has only a neutral OK button. Pressing it opens
     * GameStartActivity and finishes this activity, so back navigation cannot return to the
     * registration form.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch(which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    Intent intent = new Intent(UserRegistActivity.this,
                            GameStartActivity.class);
                    startActivity(intent);
                    finish();
            }
        }
    }
    /**
     * Wires the four buttons, shows the introduction dialog, opens both data helpers through
     * getInstance and fills the prefecture spinner. The helpers must be set here because the
     * handler uses them after a successful registration.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウト設定・表示処理
        setContentView(R.layout.user_regist);

        Button registButton = (Button)findViewById(R.id.registButton);
        registButton.setOnClickListener(registListener);

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(cancelListener);

        Button privacyButton = (Button)findViewById(R.id.privacyButton);
        privacyButton.setOnClickListener(privacyListener);

        Button termsButton = (Button)findViewById(R.id.termsButton);
        termsButton.setOnClickListener(termsListener);

        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
                .setTitle("世界村を作ろうとは？")
                .setMessage("世界には大富豪や成功の夢を追い続ける人々が大勢います。しかし、地球では森林伐採、環境破壊がすすみ、迷いの多い世の中が広がっている。そのなかであなたは村の長となり、ひとびとが喜ぶ暮らしやすい村をつくり、大富豪になっていくのです。ダイヤをたくさん集め、土地や会社を所有し、世界にあなたの村を広げていきましょう。そして村の長であり世界一の富豪となったあなたこそが、宇宙で最も美しいといわれるこの青い地球を、暮らしやすい場所とできるのです。伴侶と二人で協力し、最高の村を作り、世界に覇を唱えることこそあなたの使命です。")
                .setNeutralButton("OK", null)
                .show().setCanceledOnTouchOutside(false);

        // Readable databases are opened for both helpers; the handler's inserts and rank lookup go
        // through the helper objects themselves.
        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        myojiWorldDataDb = myojiWorldData.getReadableDatabase();
        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
        myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

        Spinner spinner = (Spinner)findViewById(R.id.prefectureSpinner);
        // The adapter is built from prefectureStrings, so each spinner position equals the array
        // index.
        ArrayAdapter<String> adapter = new ArrayAdapter(this,
                                          android.R.layout.simple_spinner_item,
                                          prefectureStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

    }

    /**
     * Starts the background music each time the screen comes to the front; onPause sends the
     * matching stop request.
     */
    protected void onResume(){
        super.onResume();

        BgmManager.getInstance(this).playSound(R.raw.kaze_ni_yurarete);
     }

    protected void onPause(){
        super.onPause();

        BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    /**
     * onStart, onStop and onDestroy only call through to the superclass.
     */
    public void onStart() {
        super.onStart();

    }

    public void onStop() {
        super.onStop();

    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. The message carries no data and its what value of 0 is never
     * inspected; it only tells the handler that result is ready.
     */
    public void run() {
        // 処理結果をフィールドに保持させる
        result = doRegist();

        // 処理が完了したので
        // ハンドラにメッセージを送る
        handler.sendEmptyMessage(0);
    }

    /**
     * Builds the URL from the https scheme and server string resources plus the path. It then
     * passes the six form values as name-value pairs to NetworkUtil.doGetHttp and returns
     * getData(). Any exception is caught and turned into null, which the handler shows as a
     * failure.
     */
    public String doRegist() {
        String methodName = "/myojiWorldWeb/userRegist.htm?";

        String fullMethodUrl = getText(R.string.https).toString() +
                getText(R.string.serverUrlHttps).toString()  +
                methodName;

        try{
            // 送信パラメータを作成
            ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("uuid", uuid));
            nvp.add(new BasicNameValuePair("myoji", myoji));
            nvp.add(new BasicNameValuePair("nickname", nickname));
            nvp.add(new BasicNameValuePair("sex", sex));
            nvp.add(new BasicNameValuePair("prefecture", prefecture));
            nvp.add(new BasicNameValuePair("spouseName", spouseName));

            NetworkUtil ne = new NetworkUtil();
            ne.doGetHttp(fullMethodUrl, nvp);

            return ne.getData();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches the privacy text and shows it in a dialog. The task runs on the thread pool
     * executor, so it runs alongside other AsyncTasks instead of queueing behind them serially.
     */
    private void showPrivacyDialog() {
       AsyncTask privacyTask = new AsyncTask<String, Integer, String>() {
           @Override
           protected void onPreExecute() {
               try {
                   progressDialog = new ProgressDialog(UserRegistActivity.this);
                   progressDialog.setTitle("読み込み中。");
                   progressDialog.setMessage("しばらくお待ち下さい…");
                   progressDialog.setIndeterminate(false);
                   progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                   progressDialog.show();
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }

           @Override
           protected String doInBackground(String... params) {
               String retVal = null;
               HttpURLConnection con = null;

               try {
                   URL obj = new URL("https://www.app-maker.example/privacy.txt");
                   con = (HttpURLConnection) obj.openConnection();
                   int responseCode = con.getResponseCode();

                   // Any status other than 200 leaves retVal null, which onPostExecute turns into
                   // the retry dialog.
                   if (responseCode == HttpURLConnection.HTTP_OK) {
                       StringBuilder response = new StringBuilder();
                       InputStream is = con.getInputStream();
                       // No charset is given, so the bytes are decoded with the platform default.
                       InputStreamReader isr = new InputStreamReader(is);
                       char[] buf = new char[1024];
                       int num;
                       // read returns -1 at the end of the stream. Each pass appends only the num
                       // characters actually read, so a final chunk of 300 characters adds 300,
                       // not 1024.
                       while ((num = isr.read(buf)) >= 0) {
                           response.append(buf, 0, num);
                       }

                       retVal = response.toString();

                   }
               } catch (Exception e) {
                   e.printStackTrace();
               } finally {
                   if (con != null) {
                       con.disconnect();
                   }
               }

               return retVal;
           }

           @Override
           protected void onPostExecute(String content) {
               // Runs on the main thread; the null check covers the case where the field was never
               // assigned because onPreExecute failed first.
               try {
                   if (progressDialog != null) {
                       progressDialog.dismiss();
                   }

                   if (content != null) {
                       new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                               .setTitle("個人情報保護に関する方針")
                               .setMessage(content)
                               .setNeutralButton("OK", null)
                               .show().setCanceledOnTouchOutside(false);
                   } else {
                       new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                               .setTitle("お知らせ")
                               .setMessage("読み込みできませんでした。再度お試しください。")
                               .setNeutralButton("OK", null)
                               .show().setCanceledOnTouchOutside(false);
                   }

               } catch (Exception e) {
                   e.printStackTrace();
               }
           }

       };

        privacyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }


    /**
     * Follows the same flow as showPrivacyDialog with a different URL and title, and it also
     * substitutes the app name into the downloaded text.
     */
    private void showTermsDialog() {
        AsyncTask termsTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                try {
                    progressDialog = new ProgressDialog(UserRegistActivity.this);
                    progressDialog.setTitle("読み込み中。");
                    progressDialog.setMessage("しばらくお待ち下さい…");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String retVal = null;
                HttpURLConnection con = null;

                try {
                    URL obj = new URL("https://www.app-maker.example/android/myojiWorld/terms.txt");
                    con = (HttpURLConnection) obj.openConnection();
                    int responseCode = con.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        StringBuilder response = new StringBuilder();
                        InputStream is = con.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        char[] buf = new char[1024];
                        int num;
                        while ((num = isr.read(buf)) >= 0) {
                            response.append(buf, 0, num);
                        }

                        retVal = response.toString();
                        // Replaces every occurrence of the "&appName" placeholder with the app
                        // title before display; a null retVal never reaches here because this runs
                        // only on a 200 response.
                        retVal = retVal.replace("&appName",
                                                "世界村を作ろう！");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }

                return retVal;
            }

            @Override
            protected void onPostExecute(String content) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (content != null) {
                        new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                                .setTitle("利用規約")
                                .setMessage(content)
                                .setNeutralButton("OK", null)
                                .show().setCanceledOnTouchOutside(false);
                    } else {
                        new AlertDialog.Builder(new ContextThemeWrapper(UserRegistActivity.this, R.style.MyDialogTheme))
                                .setTitle("お知らせ")
                                .setMessage("読み込みできませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show().setCanceledOnTouchOutside(false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        termsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * The back key has no effect, so the user leaves only through cancel or by completing
     * registration.
     */
    public void onBackPressed() {
        // 何もしない
    }

}
