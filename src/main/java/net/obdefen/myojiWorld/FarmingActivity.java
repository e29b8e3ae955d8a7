/*
 * Shows a thank-you scene in which villagers hand the player a randomly picked item, stores that
 * item once per counted building, then lets the player share the news or go back to the village
 * screen. onCreate loads the two data singletons and an optional sound effect, and greets the
 * player by the surname kept in shared preferences. The next button drives a two-step counter: the
 * first press picks and stores the item, shows a result dialog with its picture, reveals and wires
 * the share buttons and logs the event, and any later press opens VillageActivity and finishes.
 * The share listeners all read treasureMap, which only that first press sets.
 */
package net.obdefen.myojiWorld;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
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

public class FarmingActivity extends TemplateGameMainActivity {

    MyojiWorldData myojiWorldData;
    MyojiWorldUserData myojiWorldUserData;
    SQLiteDatabase myojiWorldDataDb;
    SQLiteDatabase myojiWorldUserDataDb;
    /**
     * Step counter for nextListener: 1 means the item has not been handed over yet, and every
     * press increments it.
     */
    int scene;
    int rank;
    String myoji;
    /**
     * Item row chosen on the first next-button press and read again by each share listener, so it
     * stays null until that press.
     */
    Map treasureMap;
    /**
     * Sound effect for the gift; stays null when creation fails and is released in onDestroy.
     */
    MediaPlayer shortSound2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.farming);

        // nextListener uses both objects for the item lookup, the building count and the inserts,
        // so they must exist before the first tap.
        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());

        Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        scene = 1;

        // The raw resource id is looked up by name at run time. MediaPlayer.create returns null
        // when it cannot build a player, and any exception is only logged, so later code checks
        // for null before playing.
        try { shortSound2 = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("jump09", "raw", getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
        TextView tv = (TextView) findViewById(R.id.commentsTextView);
        tv.setText(prefs.getString("myoji","") + "さま。" +
                "" +
                "いつも村の運営ありがとうございます。日頃の感謝の印として村の養殖場で育てたものをお持ちしました。");



    }

    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View view) {
            Button nextButton = (Button) findViewById(R.id.nextButton);
            if (scene==1) {
                // Math.random() lies in [0,1), so times 2 and truncated gives 0 or 1; getItem
                // therefore receives 344 or 345, each about half the time.
                int random = (int)(Math.random() * 2);
                treasureMap = myojiWorldData.getItem(344 + random);
                // The same item map is inserted once per counted building, so a count of 3 stores
                // three copies and a count of 0 stores none. The count is fetched again on every
                // loop check.
                for (int cnt = 0; cnt < myojiWorldUserData.getBuildingCount(189); cnt++) {
                    myojiWorldUserData.insertItem(treasureMap);
                }
                TextView tv = (TextView) findViewById(R.id.commentsTextView);
                tv.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
                nextButton.setText("OK");
                TableLayout tl = (TableLayout) findViewById(R.id.tableLayout);
                tl.setVisibility(View.VISIBLE);

                // The share buttons get their listeners only here, after treasureMap has been set,
                // because each one builds its text from the item name.
                Button tweetButton = (Button)findViewById(R.id.twitterButton);
                tweetButton.setOnClickListener(tweetListener);
                Button facebookButton = (Button)findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                Button lineButton = (Button)findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);

                // A themed dialog repeats the message and shows the item picture; its OK button
                // only dismisses it, so the activity stays on the current step.
                final Dialog dialog = new Dialog(new ContextThemeWrapper(FarmingActivity.this, R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);
                TextView tv_title = (TextView) dialog.findViewById(R.id.titleTextView);
                tv_title.setText("");
                TextView tv2 = (TextView) dialog.findViewById(R.id.messageTextView);
                tv2.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");

                String fileName = "";
                try {
                    AssetManager assetMan = getResources().getAssets();

                    // item_kind picks the asset folder: kinds 1, 4, 5 and 6 use their own folder,
                    // kinds 2 and 3 share item/2/, and any other kind leaves the prefix empty. For
                    // example kind "3" with image "a.png" opens item/2/a.png.
                    if(treasureMap.get("item_kind").toString().equals("1")){
                        fileName = "item/1/";
                    }else if(treasureMap.get("item_kind").toString().equals("2")||treasureMap.get("item_kind").toString().equals("3")){
                        fileName = "item/2/";
                    }else if(treasureMap.get("item_kind").toString().equals("4")){
                        fileName = "item/4/";
                    }else if(treasureMap.get("item_kind").toString().equals("5")){
                        fileName = "item/5/";
                    }else if(treasureMap.get("item_kind").toString().equals("6")){
                        fileName = "item/6/";
                    }

                    // Any failure while opening or decoding ends in the empty catch, so the dialog
                    // is still shown, just without a picture.
                    InputStream inputStream = assetMan.open(fileName + treasureMap.get("item_image").toString());
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    SoftReference<Bitmap> refBmp = new SoftReference<Bitmap>(bmp);
                    ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                    imageView.setImageBitmap(refBmp.get());
                    inputStream.close();
                } catch (Exception e) {
                }
                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();


                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringermode = audioManager.getRingerMode();
                // The sound plays only when a player exists and the music preference is "1", which
                // is also the value used when it was never saved.
                if(shortSound2 !=null && prefs.getString("music","1").equals("1")){
                    shortSound2.start();
                    shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                        public void onCompletion(MediaPlayer mp){
                        }
                    });
                }

                // Logs the same message to the village history with "32" as the second argument;
                // FruitsActivity passes "31" here.
                myojiWorldUserData.insertVillageHistory("村人から" + treasureMap.get("item_name") + "をもらいました！", "32");


            } else {
                // Every press after the first leaves for the village screen, and finish() removes
                // this activity so Back does not return to it.
                Intent intent = new Intent(FarmingActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // Runs after either branch, so the first press moves scene from 1 to 2 and every later
            // press takes the else branch.
            scene++;
        }
    };

    View.OnClickListener tweetListener = new View.OnClickListener() {
        public void onClick(View view) {
            try{
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                // The post is the gift message with a title prefix, the store link and a hashtag,
                // URL-encoded as UTF-8 into the text query of a web intent opened with
                // ACTION_VIEW; any failure is only logged.
                String text = "【世界村を作ろう】" + "村人から" + treasureMap.get("item_name") + "をもらいました！"
                        + " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld"
                        + " #世界村";
                Intent intent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/intent/tweet?text=".concat( URLEncoder.encode(text, "utf-8")) ));
                // NEW_TASK together with MULTIPLE_TASK launches the handling app in a separate
                // task rather than on top of this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    View.OnClickListener facebookListener = new View.OnClickListener() {
        public void onClick(View view) {
            try{
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                String text = "【世界村を作ろう】" + "村人から" + treasureMap.get("item_name") + "をもらいました！"
                        + " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld"
                        + " ";
                // The feed-dialog URL carries the encoded message as its description, while the
                // link parameter is written already percent-encoded and is not passed through
                // URLEncoder again.
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID" +
                                "&display=popup&description=" + URLEncoder.encode(text, "utf-8") +
                                "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld&redirect_uri=https://village-site.example"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener lineListener = new View.OnClickListener() {
        public void onClick(View view) {
            try{
                PackageManager pm = getPackageManager();
                try {
                    // The package lookup only serves as an install check: when LINE is absent,
                    // NameNotFoundException skips to the alert below and no intent is started.
                    ApplicationInfo ai = pm.getApplicationInfo("jp.naver.line.android", 0);

                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                    String text = "【世界村を作ろう】" + "村人から" + treasureMap.get("item_name") + "をもらいました！"
                            + " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld"
                            + " ";
                    // URLEncoder encodes a space as +, so spaces are turned into %20 for this path
                    // segment; "a b" becomes a%20b, while a literal + in the text was already
                    // encoded as %2B and is untouched.
                    Uri uri = Uri.parse("line://msg/" + "text" + "/" + URLEncoder.encode(text, "utf-8").replace("+", "%20"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);

                } catch(PackageManager.NameNotFoundException e) {
                    // インストールされていない
                    new AlertDialog.Builder(new ContextThemeWrapper(FarmingActivity.this, R.style.MyDialogTheme)).setTitle("").setMessage("LINEがインストールされていません").setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };




    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player created in onCreate; the null check covers a failed creation.
        if (shortSound2 != null) {
            shortSound2.release();
        }
    }
}
