/*
 * Runs a two-step reward scene driven by the next button. The first tap grants a fixed item to the
 * user's data, shows a result dialog with the item's image, plays a short sound and records the
 * event in the village history. The second tap moves to the village screen and closes this one.
 * The scene counter chooses the step, and the granted item map is kept so that the share buttons
 * revealed in step one can quote its name. Each share button builds a message and hands it to a
 * web or app intent.
 */
package net.obdefen.myojiWorld;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

public class RiceActivity extends TemplateGameMainActivity {
	String myoji;
	int rank;
	/**
	 * Step counter: 1 grants the item and any later value leaves for the village screen; it goes
	 * up after every tap.
	 */
	int scene;
	/**
	 * Set in scene 1 and read by the share listeners, which are attached only in that step, so it
	 * is filled before any share tap.
	 */
	Map treasureMap;
	
    /**
     * Short effect player; it stays null if creation throws, and both playing and release check
     * for null first.
     */
    MediaPlayer shortSound2;

    MyojiWorldData myojiWorldData;
    SQLiteDatabase myojiWorldDataDb;
    MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldUserDataDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rice);

        myojiWorldData = MyojiWorldData.getInstance(this,  getResources().getAssets());
        myojiWorldUserData = MyojiWorldUserData.getInstance(this,  getResources().getAssets());

        ((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
        
        scene = 1;

        try {
			// The sound resource is looked up by name at runtime; a failure is only printed, and
			// the screen then runs without the effect.
			shortSound2 = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("jump09", "raw", getPackageName()));
        } catch(Exception e) {
        	e.printStackTrace();
        }

        // The greeting starts with the stored surname, or with an empty string when none is saved.
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		
        ((TextView)findViewById(R.id.commentsTextView)).setText(prefs.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印として水田で採れた稲をお持ちしました。");

	}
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
		// Frees the player's resources when the screen is destroyed; the null check covers a
		// failed creation.
		if (shortSound2 != null) {
			shortSound2.release();
		}
	}

	View.OnClickListener nextListener = new View.OnClickListener() { 
		public void onClick(View v) {

			Button nextButton = (Button)findViewById(R.id.nextButton);

			if(scene == 1) {
				// アイテムを獲得する
				treasureMap = myojiWorldData.getItem(371);
				
				// One copy of the item is inserted per building of id 184: a count of 3 inserts
				// three rows, and a count of 0 inserts none while the message still appears. The
				// count is read again on each loop test.
				for(int i=0;i<myojiWorldUserData.getBuildingCount(184);i++) {
					myojiWorldUserData.insertItem(treasureMap);
				}

				((TextView)findViewById(R.id.commentsTextView)).setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
				
				// The button now confirms; the next tap reaches the else branch because scene is
				// incremented at the end of this handler.
				nextButton.setText("OK");
				
				((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
				((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
				((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);

				final RiceActivity activity = RiceActivity.this;
				final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.MyDialogTheme));

				dialog.setContentView(R.layout.result_dialog);
				dialog.setTitle(null);

				TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
				titleTextView.setText("");
				TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
				messageTextView.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
				
				// Item kinds 1, 4, 5 and 6 use their own image folders and 2 and 3 share item/2/,
				// while any other kind leaves the folder empty so the file is opened from the
				// asset root. Any failure leaves the dialog without an image.
				try {
					String imgFolder = "";

					if(treasureMap.get("item_kind").toString().equals("1")) {
						imgFolder = "item/1/";
					} else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
						imgFolder = "item/2/";
					} else if(treasureMap.get("item_kind").toString().equals("4")) {
						imgFolder = "item/4/";
					} else if(treasureMap.get("item_kind").toString().equals("5")) {
						imgFolder = "item/5/";
					} else if(treasureMap.get("item_kind").toString().equals("6")) {
						imgFolder = "item/6/";
					}

					InputStream is = getResources().getAssets().open(imgFolder + treasureMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
					bitmap = sr.get();
					((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap(bitmap);
					is.close();
				} catch (Exception e) {

				}

				Button button = (Button)dialog.findViewById(R.id.okButton);
				button.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();

				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				
				final AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		        int ringerMode = am.getRingerMode();
		        
		        if(shortSound2 != null) {
			        // Sound plays only when the player exists and the music preference is "1",
			        // which is also the default when the preference is unset.
			        if(prefs.getString("music", "1").equals("1")){
						shortSound2.start();
						shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
							}
						});
					}
		        }
				
				// The same message is written to the village history, so the grant is recorded as
				// well as shown.
				myojiWorldUserData.insertVillageHistory("村人から" + treasureMap.get("item_name") + "をもらいました！", "30");
			} else {
				RiceActivity activity = RiceActivity.this;
				// Opens the village screen and finishes this one, so going back does not return to
				// the reward.
				Intent intent = new Intent(activity, VillageActivity.class);
				startActivity(intent);
	
				// 画面をフィニッシュする
				finish();
			}

			// Runs after both branches, moving the counter from 1 to 2 once the item is granted.
			scene++;
		}
	};
	
	View.OnClickListener tweetListener = new View.OnClickListener() { 
		public void onClick(View v) {
			try{

				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				String comment = "【世界村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #世界村";

				// The comment quotes the granted item's name and is URL-encoded as one query
				// parameter of the web share intent.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(comment,"utf-8")));
				// Each share intent opens as a new task, so the browser or app runs outside this
				// screen's stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				startActivity(intent);

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener facebookListener = new View.OnClickListener() { 
		public void onClick(View v) {
			try{

				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				String comment = "【世界村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";

				// Only the description is encoded here; the link parameter is already
				// percent-encoded in the literal.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(comment,"utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld&redirect_uri=https://village-map.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				startActivity(intent);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener lineListener = new View.OnClickListener() { 
		public void onClick(View v) {
			try{

				// 起動可能か確認する
				PackageManager pm = getPackageManager();
				try {
					// Throws NameNotFoundException when the messaging app is not installed, which
					// shows a notice dialog instead.
					pm.getApplicationInfo("jp.naver.line.android", 0);

					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
					String comment = "【世界村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";

					// URLEncoder produces form encoding, where a space becomes +, so each + is
					// changed to %20 for the URI path. A literal plus in the text is already %2B,
					// so only spaces change: "a b" encodes as a+b and is sent as a%20b.
					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(comment,"utf-8").replace("+", "%20"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);

				} catch (PackageManager.NameNotFoundException e) {
					// The notice closes only through its button, not by a touch outside it.
					new AlertDialog.Builder(new ContextThemeWrapper(RiceActivity.this, R.style.MyDialogTheme))
						.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show()
						.setCanceledOnTouchOutside(false);
				}
			} catch(Exception e) {
				// Catches any other failure, such as an encoding error or an intent no app can
				// handle, and only prints it.
				e.printStackTrace();
			}
		}
	};
}
