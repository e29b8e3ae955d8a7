/*
 * Shows a two-step arrival scene for a visiting group. On creation it greets the village by the
 * surname stored in shared preferences and records item 195 from the game data as a used item in
 * the user data. The next button advances a scene counter: the first press swaps in the effect
 * text, reveals the share table, wires the three share buttons and logs a village history entry,
 * and any later press opens VillageActivity and finishes this screen. Each share listener builds
 * the same announcement from the stored surname and opens it through an ACTION_VIEW intent.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Map;

public class ComeOverActivity extends TemplateGameMainActivity {

    MyojiWorldData myojiWorldData;

    SQLiteDatabase myojiWorldDataDb;

    MyojiWorldUserData myojiWorldUserData;

    SQLiteDatabase myojiWorldUserDataDb;

    int scene;

    String myoji;

    int rank;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.come_over);

        // データ初期化
        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());

        // リスナー設定
        ((Button) findViewById(R.id.nextButton)).setOnClickListener(nextListener);

        // The counter starts at 1 so that the first press of nextButton takes the first branch,
        // and the second press (scene 2) leaves the screen.
        scene = 1;

        // セーブデータから情報取得
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        ((TextView) findViewById(R.id.commentsTextView)).setText("ここが" + prefs.getString("myoji", "") + "村か。なかなか良いところだな。我々が持つ最先端の技術を村のものに教えよう。");

        // The item is fetched and recorded in onCreate, so the insert runs each time the activity
        // is created, including recreation, because neither scene nor any flag is saved.
        Map item = myojiWorldData.getItem(195);

        myojiWorldUserData.insertUsedItem(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() { super.onStop(); }

    /**
     * OKボタン押下時の処理
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            Button button = (Button) findViewById(R.id.nextButton);

            // The history entry is logged only in this branch, so it is written once per creation
            // of the activity rather than on every press.
            if(scene == 1) {

                ((TextView) findViewById(R.id.commentsTextView)).setText("ノーベル賞技術団の最先端技術により、1日間、ダイヤの発生速度が倍になります。");
                // The button is relabelled here so that the second press, which takes the else
                // branch, reads as a confirmation.
                button.setText("OK");

                ((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
                // リスナー設定
                ((Button) findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
                ((Button) findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
                ((Button) findViewById(R.id.lineButton)).setOnClickListener(lineListener);

                // 到来情報を登録
                myojiWorldUserData.insertVillageHistory("ノーベル賞技術団が村にやってきました", "14");
            } else {
                Intent intent = new Intent(ComeOverActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }

            // The increment runs after both branches. Once the else branch has called finish, the
            // new value no longer matters.
            scene++;
        }
    };

    /**
     * Shares on Twitter through the tweet intent URL. URLEncoder encodes the whole message,
     * including the store link and hashtag, and turns spaces into '+', which the query string
     * reads back as spaces. Any exception, including no app to handle the intent, is printed and
     * swallowed.
     */
    View.OnClickListener tweetListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String comments = "【世界村を作ろう】" + prefs.getString("myoji", "") + "村にノーベル賞技術団がやってきました " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld" + " #世界村";
                comments = URLEncoder.encode(comments, "utf-8");

                // ツイートするURL
                String urlStr = "https://twitter.com/intent/tweet?text=" + comments;
                Uri uri = Uri.parse(urlStr);
                // NEW_TASK together with MULTIPLE_TASK opens the handler in a separate task
                // instead of stacking it on this activity.
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                //アクティビティの新規作成モード指定
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds a Facebook feed-dialog URL. The message and the store link are encoded separately and
     * passed as the description and link query parameters. The other parameters are inserted as
     * written, and errors are printed and ignored.
     */
    View.OnClickListener facebookListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String comments = "【世界村を作ろう】" + prefs.getString("myoji", "") + "村にノーベル賞技術団がやってきました " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld" + " ";
                comments = URLEncoder.encode(comments, "utf-8");

                // 投稿ダイアログのURL
                String urlStr = "https://www.facebook.com/dialog/feed?" +
                        "app_id=YOUR_FACEBOOK_APP_ID" +
                        "&display=popup" +
                        "&description=" + comments +
                        "&link=" + URLEncoder.encode("https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld", "utf-8") +
                            "&redirect_uri=https://village-app.example";
                Uri uri = Uri.parse(urlStr);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                //アクティビティの新規作成モード指定
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shares through LINE, but only if its package is installed. Otherwise it shows a notice
     * instead of launching the intent.
     */
    View.OnClickListener lineListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                PackageManager manager = getPackageManager();

                // getApplicationInfo throws NameNotFoundException when the package is absent,
                // which skips the launch and jumps to the dialog branch.
                try {
                    // LINEがインストールされているか確認
                    manager.getApplicationInfo(
                            "jp.naver.line.android", 0);

                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    String comments = "【世界村を作ろう】" + prefs.getString("myoji", "") + "村にノーベル賞技術団がやってきました " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld" + " ";
                    // The text goes into the URL's path, where '+' is not read as a space.
                    comments = URLEncoder.encode(comments, "utf-8").replace("+", "%20");

                    // LINEで送るURL
                    String urlStr = "line://msg/text/" + comments;
                    Uri uri = Uri.parse(urlStr);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    //インストールされていない時はアラートダイアログ
                    android.content.Context context = new ContextThemeWrapper(ComeOverActivity.this, R.style.MyDialogTheme);

                    // The dialog is built on a ContextThemeWrapper so it uses MyDialogTheme
                    // instead of the activity theme.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    // The title is empty and the OK button has no listener, so it only dismisses
                    // the dialog. Touches outside the dialog are disabled on the shown instance,
                    // so only OK or back closes it.
                    alertDialogBuilder.setTitle("")
                            .setMessage("LINEがインストールされていません")
                            .setPositiveButton("OK", null)
                            .show()
                            .setCanceledOnTouchOutside(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
