/*
 * Runs the orchard variant of the villagers' gift scene: one of four items is picked at random,
 * stored once per counted orchard-type building, shown in a result dialog and made shareable,
 * after which the next press returns to the village. onCreate wires the next button, loads the
 * data singletons and the sound, and greets the player by the saved surname. A scene counter
 * splits the next button into a gift step and a leave step, and the share listeners depend on
 * treasureMap, which only the gift step fills. The flow matches FarmingActivity apart from the
 * item range, the building id, the layout and the history argument.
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

public class FruitsActivity extends TemplateGameMainActivity {

    MyojiWorldData myojiWorldData;
    MyojiWorldUserData myojiWorldUserData;
    SQLiteDatabase myojiWorldDataDb;
    SQLiteDatabase myojiWorldUserDataDb;
    /**
     * 1 before the gift step and above 1 afterwards; nextListener reads and increments it on every
     * press.
     */
    int scene;
    int rank;
    String myoji;
    /**
     * Set by the gift step; the share listeners read it, so they are only attached after it is
     * filled.
     */
    Map treasureMap;
    /**
     * Optional sound effect; null when creation fails, released in onDestroy.
     */
    MediaPlayer shortSound2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fruits);

        // Attaching the listener before the data objects are loaded causes no gap, since taps are
        // handled on the UI thread only after onCreate returns.
        Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        scene = 1;

        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());

        // The raw resource is found by name; a null result or a logged exception leaves the player
        // null, which the play step checks.
        try { shortSound2 = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("jump09", "raw", getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The greeting starts with the surname saved in preferences, falling back to an empty
        // string when none was stored.
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
        TextView tv = (TextView) findViewById(R.id.commentsTextView);
        tv.setText(prefs.getString("myoji","") + "さま。" +
                "" +
                "いつも村の運営ありがとうございます。日頃の感謝の印として村の果樹園で採れたものをお持ちしました。");

    }

    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View view) {
            Button nextButton = (Button) findViewById(R.id.nextButton);
            if (scene==1) {
                // (int)(Math.random() * 4) yields 0 to 3, so getItem receives 363, 364, 365 or
                // 366, each about a quarter of the time.
                int random = (int)(Math.random() * 4);
                treasureMap = myojiWorldData.getItem(363 + random);
                // One insert per counted building: a count of 2 stores two copies of the same
                // item, a count of 0 stores none. The count is queried again on each check.
                for (int cnt = 0; cnt < myojiWorldUserData.getBuildingCount(176); cnt++) {
                    myojiWorldUserData.insertItem(treasureMap);
                }
                TextView tv = (TextView) findViewById(R.id.commentsTextView);
                tv.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
                nextButton.setText("OK");
                TableLayout tl = (TableLayout) findViewById(R.id.tableLayout);
                tl.setVisibility(View.VISIBLE);

                // Wired only at this point because each share listener reads treasureMap, which
                // was filled just above.
                Button tweetButton = (Button)findViewById(R.id.twitterButton);
                tweetButton.setOnClickListener(tweetListener);
                Button facebookButton = (Button)findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                Button lineButton = (Button)findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);

                // The result dialog shows the same message and the item picture; dismissing it
                // leaves scene untouched, so the next button still decides what follows.
                final Dialog dialog = new Dialog(new ContextThemeWrapper(FruitsActivity.this, R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);
                TextView tv_title = (TextView) dialog.findViewById(R.id.titleTextView);
                tv_title.setText("");
                TextView tv2 = (TextView) dialog.findViewById(R.id.messageTextView);
                tv2.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");

                String fileName = "";
                try {
                    AssetManager assetMan = getResources().getAssets();

                    // Folder choice by item_kind: 1, 4, 5 and 6 map to their own folders, 2 and 3
                    // both use item/2/, and an unmatched kind leaves the prefix empty so the image
                    // name is opened at the asset root.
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

                    // If the asset is missing or a map value is absent, the exception is dropped
                    // by the empty catch and the dialog opens without an image.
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
                // Plays only with a created player and the music preference equal to "1", its
                // default when unset.
                if(shortSound2 !=null && prefs.getString("music","1").equals("1")){
                    shortSound2.start();
                    shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                        public void onCompletion(MediaPlayer mp){
                        }
                    });
                }

                // Writes the gift message to the village history, with "31" as the second
                // argument.
                myojiWorldUserData.insertVillageHistory("村人から" + treasureMap.get("item_name") + "をもらいました！", "31");

            } else {
                // Later presses open the village screen and finish this activity, so Back does not
                // lead here again.
                Intent intent = new Intent(FruitsActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // Incremented after either branch: the gift step runs once, and all later presses
            // leave.
            scene++;
        }
    };

    View.OnClickListener tweetListener = new View.OnClickListener() {
        public void onClick(View view) {
            try{
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                // Same gift message plus title, store link and hashtag, UTF-8 URL-encoded into the
                // share query; errors such as a missing handler are only logged.
                String text = "【世界村を作ろう】" + "村人から" + treasureMap.get("item_name") + "をもらいました！"
                        + " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld"
                        + " #世界村";
                Intent intent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/intent/tweet?text=".concat( URLEncoder.encode(text, "utf-8")) ));
                // The two flags make the viewer start in its own new task instead of stacking on
                // this activity.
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
                // The description parameter is encoded at run time, while the link parameter is
                // written pre-encoded and used as is.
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
                    // Used only to test whether LINE is installed; a NameNotFoundException goes
                    // straight to the alert and nothing is launched.
                    ApplicationInfo ai = pm.getApplicationInfo("jp.naver.line.android", 0);

                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                    String text = "【世界村を作ろう】" + "村人から" + treasureMap.get("item_name") + "をもらいました！"
                            + " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld"
                            + " ";
                    // The + that URLEncoder writes for a space is replaced with %20 for the path
                    // form; a literal + was already escaped to %2B, so it stays intact.
                    Uri uri = Uri.parse("line://msg/" + "text" + "/" + URLEncoder.encode(text, "utf-8").replace("+", "%20"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
                    startActivity(intent);

                } catch(PackageManager.NameNotFoundException e) {
                    // インストールされていない
                    new AlertDialog.Builder(new ContextThemeWrapper(FruitsActivity.this, R.style.MyDialogTheme)).setTitle("").setMessage("LINEがインストールされていません").setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);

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
        // Releases the player from onCreate when one was created.
        if (shortSound2 != null) {
            shortSound2.release();
        }
    }
}
