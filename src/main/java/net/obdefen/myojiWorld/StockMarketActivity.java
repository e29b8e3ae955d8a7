/*
 * Shows a one-time payout screen for a built exchange: a greeting on open, then a two-step button
 * that first awards a random item and then returns to the village screen. The first press picks
 * the item and stores one copy per building count reported by the user data. It then shows the
 * item in text and in a dialog with its image, plays a sound, logs the award to the village
 * history and reveals three share buttons. The awarded item map is kept in a field so the share
 * listeners can put its name into their messages.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class StockMarketActivity extends TemplateGameMainActivity {
    //フィールド
    MyojiWorldData myojiWorldData;
    SQLiteDatabase myojiWorldDataDb;
    MyojiWorldUserData myojiWorldUserData;
    SQLiteDatabase myojiWorldUserDataDb;
    String myoji;

    /**
     * Item row drawn on the first press and null until then. The share listeners read it, but they
     * are attached only in that same press, so they never see it unset.
     */
    Map treasureMap;

    /**
     * Press counter: 1 before the first press and 2 after it. Any value other than 1 sends the
     * next press back to the village screen.
     */
    int scene;
    int rank;


    //SE設定用の変数
    MediaPlayer shortSound2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stock_market);
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        // Reset to the first step each time the activity is created.
        scene = 1;

        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());


        //SE
        try {
            // The sound is looked up by resource name at run time. MediaPlayer.create returns null
            // when it cannot prepare the resource, which is why each later use checks shortSound2
            // for null.
            int shortResId2 = getResources().getIdentifier("jump09", "raw", getPackageName());
            shortSound2 = MediaPlayer.create(getApplicationContext(), shortResId2);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The greeting names the village from the stored "myoji" preference. With no stored value,
        // the name part is simply empty.
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        (((TextView) findViewById(R.id.commentsTextView))).setText("取引所を建てていただきありがとうございます。" + prefs.getString("myoji", "") + "村へ配当代わりにこちらをお持ちしました。");

    }

    public void onStart() {
        super.onStart();

    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released with the activity. It was created once in onCreate and stays null
        // if creation failed.
        if (shortSound2 != null) {
            shortSound2.release();
        }
    }


    //ボタン設定
    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            Button nextButton = findViewById(R.id.nextButton);
            if (scene == 1) {
                // rand is 0 to 3, so the item id is one of 346, 347, 348 or 349. For example,
                // Math.random() of 0.6 gives 2 and item 348.
                int rand = (int) (Math.random() * 4);
                treasureMap = myojiWorldData.getItem(346 + rand);
                // One copy of the same item is inserted per count returned for 350, so a count of
                // 3 inserts it three times. A count of 0 inserts none, while the message, dialog
                // and history entry below still appear.
                for (int k = 0; k < myojiWorldUserData.getBuildingCount(350); k++) {
                    myojiWorldUserData.insertItem(treasureMap);
                }
                (((TextView) findViewById(R.id.commentsTextView))).setText("証券取引所から" + treasureMap.get("item_name") + "をもらいました！");
                nextButton.setText("OK");
                //SNSボタンを出す
                TableLayout tableLayout = findViewById(R.id.tableLayout);
                // The share buttons stay hidden until an item exists, so their listeners are wired
                // here rather than in onCreate.
                tableLayout.setVisibility(View.VISIBLE);
                //SNSボタンにリスナ設定
                Button twitterButton = findViewById(R.id.twitterButton);
                twitterButton.setOnClickListener(tweetListener);
                Button facebookButton = findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                Button lineButton = findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);


                // The dialog repeats the award message with the item's image and closes from its
                // own OK button. The screen stays on this step until the main button is pressed
                // again.
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(StockMarketActivity.this, R.style.MyDialogTheme);
                final Dialog resultDialog = new Dialog(contextThemeWrapper);
                resultDialog.setContentView(R.layout.result_dialog);// タイトル未設定
                resultDialog.setTitle(null);
                ((TextView) resultDialog.findViewById(R.id.titleTextView)).setText("");
                ((TextView) resultDialog.findViewById(R.id.messageTextView)).setText("証券取引所から" + treasureMap.get("item_name") + "をもらいました！");
                // アイテムの種類に応じた画像を表示
                String path = "";
                try {
                    // item_kind picks the asset folder: kind 1 uses item/1/, kinds 2 and 3 share
                    // item/2/, and kinds 4, 5 and 6 each have their own. Any other kind leaves the
                    // path empty, so the image name is opened from the asset root.
                    if (treasureMap.get("item_kind").toString().equals("1")) {
                        path = "item/1/";
                    } else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
                        path = "item/2/";
                    } else if (treasureMap.get("item_kind").toString().equals("4")) {
                        path = "item/4/";
                    } else if (treasureMap.get("item_kind").toString().equals("5")) {
                        path = "item/5/";
                    } else if (treasureMap.get("item_kind").toString().equals("6")) {
                        path = "item/6/";
                    }

                    // A missing asset, a null kind or image name, or a decode failure lands in the
                    // empty catch. The dialog then has no image, while the rest of the award goes
                    // on.
                    InputStream istream = getResources().getAssets().open(path + treasureMap.get("item_image").toString());
                    Bitmap image = BitmapFactory.decodeStream(istream);
                    // The local image variable still holds the bitmap, so get() returns it here.
                    SoftReference<Bitmap> sr = new SoftReference<Bitmap>(image);
                    ((ImageView) resultDialog.findViewById(R.id.imageView)).setImageBitmap(sr.get());
                    istream.close();
                } catch (Exception e) {

                }

                resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultDialog.dismiss();
                    }
                });

                resultDialog.show();

                SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();

                //効果音を鳴らす
                if (shortSound2 != null) {
                    // The sound plays only when the player exists and the "music" preference is
                    // "1". A missing preference counts as "1".
                    if (settings.getString("music", "1").equals("1")) {
                        shortSound2.start();
                        shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer arg0) {

                            }
                        });
                    }
                }

                // Written after the items and the dialog, once per award no matter how many copies
                // were inserted.
                myojiWorldUserData.insertVillageHistory("証券取引所から" + treasureMap.get("item_name") + "をもらいました！", "27");

            } else {
                // Any press after the first leaves for the village screen and finishes this one,
                // so going back does not return to the payout.
                Intent intent = new Intent(StockMarketActivity.this, VillageActivity.class);

                startActivity(intent);
                finish();
            }
            // Runs on both branches, so the first press moves scene from 1 to 2.
            scene++;

        }
    };

    //twitterに投稿
    View.OnClickListener tweetListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);


                //ツイート本文
                String tweetText = "【世界村を作ろう】証券取引所から" + treasureMap.get("item_name") + "をもらいました！" + " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #世界村";
                // The message is URL-encoded as UTF-8 into the text parameter, and the flags open
                // the share page in a separate task. Any failure, including no app to handle the
                // link, is only printed.
                Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweetText, "utf-8")));
                tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(tweetIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //facebookに投稿
    View.OnClickListener facebookListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                //投稿本文
                String tweetText = "【世界村を作ろう】証券取引所から" + treasureMap.get("item_name") + "をもらいました！" + " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";

                // Only the description is encoded here. The link parameter is written already
                // percent-encoded.
                Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?" +
                        "app_id=YOUR_FACEBOOK_APP_ID" + "&" +
                        "display=popup" + "&" +
                        "description=" + URLEncoder.encode(tweetText, "utf-8") + "&" +
                        "link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld&" +
                        "redirect_uri=https://village-game.example"));


                tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(tweetIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //LINEに投稿
    View.OnClickListener lineListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {

                PackageManager pm = getPackageManager();
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is not
                    // installed. That routes to the notice below instead of firing a link nothing
                    // can open.
                    pm.getApplicationInfo("jp.naver.line.android", 0);
                    //line://msg/text/こんにちは
                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                    // URLEncoder turns spaces into '+', so they are rewritten to %20 to reach the
                    // message as spaces.
                    Uri tweetUri = Uri.parse("line://msg/text/" +
                            URLEncoder.encode("【世界村を作ろう】証券取引所から" + treasureMap.get("item_name") + "をもらいました！" + " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ", "utf-8").replace("+", "%20"));
                    Intent tweetIntent = new Intent(android.content.Intent.ACTION_VIEW, tweetUri);
                    tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(tweetIntent);
                } catch (PackageManager.NameNotFoundException e) {
                    //LINEがインストールされていなければ
                    //きえない
                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(StockMarketActivity.this, R.style.MyDialogTheme);
                    AlertDialog alertDialog = new AlertDialog.Builder(contextThemeWrapper)
                            .setTitle("")
                            .setMessage("LINEがインストールされていません")
                            .setPositiveButton(
                                    "OK",
                                    null
                            )
                            .show();
                    // Touches outside the notice do not dismiss it.
                    alertDialog.setCanceledOnTouchOutside(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
