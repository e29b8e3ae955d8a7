/*
 * Runs a three-step scene for being appointed prime minister. onCreate stores office rank 8 in
 * shared preferences, records it in the rank history and shows the first picture, chosen by the
 * "sex" preference. Each tap on the next button runs nextListener, which branches on the scene
 * counter and then increments it. Scene 1 swaps picture and text. Scene 2 reveals the share
 * buttons, grants item 351 in a result dialog and writes two village history entries. Any later
 * tap opens VillageActivity and finishes this activity.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class UnityJapanActivity extends TemplateGameMainActivity {
    MyojiWorldUserData myojiWorldUserData;
    MyojiWorldData myojiWorldData;
    /**
     * Step counter, set to 1 in onCreate and advanced by nextListener after each tap; 1 and 2
     * select a scene and any higher value leaves the activity.
     */
    int scene;
    SQLiteDatabase myojiWorldUserDataDb;
    SQLiteDatabase myojiWorldDataDb;

    /**
     * Reads the current scene, updates the views for it, then increments scene at the end, so
     * three taps walk through 1, 2 and the exit branch.
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

            Button nextButton = (Button) findViewById(R.id.nextButton);
            TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);

            if (scene == 1) {
                ImageView imageView = (ImageView) findViewById(R.id.imageView);
                // A missing "sex" preference reads as "0", so users without a stored value get the
                // male picture, as in onCreate.
                if (prefs.getString("sex", "0").equals("0")) {
                    imageView.setImageResource(R.drawable.unity_japan2_man);
                } else {
                    imageView.setImageResource(R.drawable.unity_japan2_woman);
                }

                commentsTextView.setText("さあ、次は世界です！\n世界一の素晴らしい村をこの手で作っていきましょう。");
            } else if (scene == 2) {
                ImageView imageView = (ImageView) findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.unity_japan3);
                // Relabels the button because the following tap takes the exit branch.
                nextButton.setText("OK");

                commentsTextView.setText("世界平和はあなたの手にかかっているのです。");

                TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
                tableLayout.setVisibility(View.VISIBLE);

                // The share buttons get listeners only here, so they do nothing before the second
                // tap even if visible.
                Button twitterButton = (Button) findViewById(R.id.twitterButton);
                twitterButton.setOnClickListener(tweetListener);
                Button facebookButton = (Button) findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                Button lineButton = (Button) findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);

                // ここにアイテムを登録
                Map<String, Object> itemData = myojiWorldData.getItem(351);
                // The item is stored before the dialog is built; itemData is reused below for the
                // dialog text, the image path and the history entry.
                myojiWorldUserData.insertItem(itemData);

                // Wrapping the activity in MyDialogTheme styles the custom result dialog; the
                // empty title leaves only the layout's own views.
                ContextThemeWrapper context = new ContextThemeWrapper(UnityJapanActivity.this, R.style.MyDialogTheme);
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);

                TextView dialogTitleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                dialogTitleTextView.setText("");

                TextView dialogMessageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                dialogMessageTextView.setText(itemData.get("item_name").toString() + "を手に入れました！");

                // Any failure while loading the item picture is swallowed, so the dialog still
                // opens, just without an image.
                try {
                    String itemImagePath = "";
                    // Maps item_kind to an asset folder: kinds 2 and 3 share "item/2/", and any
                    // other kind leaves the prefix empty so the image is looked up at the asset
                    // root.
                    if (itemData.get("item_kind").toString().equals("1")) {
                        itemImagePath = "item/1/";
                    } else if (itemData.get("item_kind").toString().equals("2") || itemData.get("item_kind").toString().equals("3")) {
                        itemImagePath = "item/2/";
                    } else if (itemData.get("item_kind").toString().equals("4")) {
                        itemImagePath = "item/4/";
                    } else if (itemData.get("item_kind").toString().equals("5")) {
                        itemImagePath = "item/5/";
                    } else if (itemData.get("item_kind").toString().equals("6")) {
                        itemImagePath = "item/6/";
                    }

                    // For example, kind "4" with item_image "a.png" opens "item/4/a.png".
                    InputStream is = getResources().getAssets().open(itemImagePath + itemData.get("item_image").toString());
                    Bitmap imageBitmap = BitmapFactory.decodeStream(is);
                    SoftReference<Bitmap> imageBitmapSoft = new SoftReference<Bitmap>(imageBitmap);
                    ImageView dialogImageView = (ImageView) dialog.findViewById(R.id.imageView);
                    // The strong imageBitmap variable is still in scope here, so the soft
                    // reference cannot have been cleared and get() returns the decoded bitmap.
                    dialogImageView.setImageBitmap(imageBitmapSoft.get());
                    is.close();
                } catch(Exception e) {
                }

                View dialogOKButton = dialog.findViewById(R.id.okButton);
                dialogOKButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // show() does not block, so the two history entries below are written while the
                // dialog is still open.
                dialog.show();

                myojiWorldUserData.insertVillageHistory("内閣総理大臣に任命されました", "35");
                // The item name is concatenated directly, so a null name would be written as
                // "null".
                myojiWorldUserData.insertVillageHistory(itemData.get("item_name") + "を手に入れました！", "36");
            } else {
                // Third and later taps: starting VillageActivity and then calling finish() removes
                // this scene from the back stack.
                Intent newActivityIntent = new Intent(UnityJapanActivity.this, VillageActivity.class);
                startActivity(newActivityIntent);
                finish();
            }

            scene++;
        }
    };

    /**
     * Builds the share text from the store URL and hashtag, URL-encodes it as the text parameter
     * of the Twitter intent URL and opens it with ACTION_VIEW; encoding errors or a missing
     * handler only print a stack trace.
     */
    View.OnClickListener tweetListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                String hashTag = "#戦国村";

                String url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld";

                String tweetText = "【世界村を作ろう】内閣総理大臣に任命されました！" + " " + url + " " + hashTag;

                Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweetText, "utf-8")));
                // NEW_TASK together with MULTIPLE_TASK launches the viewer in a separate task from
                // this activity.
                tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(tweetIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener facebookListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                String description = "【世界村を作ろう】内閣総理大臣に任命されました！" + " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld" + " ";

                // The description is encoded at runtime while the link parameter is already
                // percent-encoded in the literal, so it must not be passed through URLEncoder
                // again.
                String facebookUrl = "https://www.facebook.com/dialog/feed" +
                        "?app_id=YOUR_FACEBOOK_APP_ID" +
                        "&display=popup" +
                        "&description=" + URLEncoder.encode(description, "utf-8") +
                        "&link=" + "https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld" +
                        "&redirect_uri=https://app.example";

                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(facebookIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * getApplicationInfo throws NameNotFoundException when the LINE package is absent, which
     * routes to the alert instead of launching a URI nothing can handle.
     */
    View.OnClickListener lineListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                PackageManager packageManager = getPackageManager();
                try {
                    packageManager.getApplicationInfo("jp.naver.line.android", 0);
                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                    String lineUrl = "【世界村を作ろう】内閣総理大臣に任命されました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
                    lineUrl = "line://msg/text/" + URLEncoder.encode(lineUrl, "utf-8").replace("+", "%20");
                    Intent lineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lineUrl));
                    lineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(lineIntent);
                } catch(PackageManager.NameNotFoundException e) {
                    ContextThemeWrapper context = new ContextThemeWrapper(UnityJapanActivity.this, R.style.MyDialogTheme);
                    AlertDialog lineYagamiAlertDialog = new AlertDialog.Builder(context)
                            .setTitle("")
                            .setMessage("LINEがインストールされていません")
                            .setPositiveButton("OK", null)
                            .show();
                    // Set after show(); the user can then close the alert only with OK or the back
                    // key.
                    lineYagamiAlertDialog.setCanceledOnTouchOutside(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Data singletons are obtained first because nextListener and the rank history both depend on
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unity_japan);

        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());

        scene = 1;

        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        if (prefs.getString("sex", "0").equals("0")) {
            imageView.setImageResource(R.drawable.unity_japan1_man);
        } else {
            imageView.setImageResource(R.drawable.unity_japan1_woman);
        }

        // commit() writes synchronously, so rank 8 is saved before the history row for the same
        // rank is inserted.
        editor.putInt("officeRank", 8);
        editor.commit();

        // The office name for rank 8 comes from the game data and is recorded together with that
        // rank.
        String officeName = myojiWorldData.getByRank(8);
        myojiWorldUserData.insertOfficeRankHistory(officeName, "0", 8);

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
    }

    /**
     * onStart and onStop only delegate to the parent class.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
