/*
 * Shows the screen where a prefecture's tourist division sends the player a specialty item, in two
 * steps counted by scene. onCreate takes the prefecture code from the intent extras or from saved
 * state and fills in the greeting text. The first press of the next button fetches the item, saves
 * it and a history entry to user data, shows it in a dialog with its asset image, may play a
 * sound, and reveals the share buttons. The next press opens VillageActivity and finishes this
 * one. The three share listeners read the treasureMap that the first step sets.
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

public class TouristDivisionActivity extends TemplateGameMainActivity{
	/**
	 * Starts at 1 and goes up by one after every press of the next button, so any value other than
	 * 1 sends the press to the village screen.
	 */
	int scene;
	/**
	 * Used as an index into prefectureStrings and, offset, as the item id, so it must lie between
	 * 1 and 47.
	 */
	int prefectureCd;
	String myoji;
	/**
	 * Stays null until the first press of the next button; the share listeners read item_name from
	 * it.
	 */
	Map treasureMap;
	int rank;
	MediaPlayer shortSound2;
	/**
	 * Index 0 is empty so a prefecture code indexes its name directly: 13 gives 東京都 and 47 gives
	 * 沖縄県.
	 */
	String[] prefectureStrings = {""
			,"北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県","茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県"
			,"新潟県","富山県","石川県","福井県","山梨県","長野県","岐阜県","静岡県","愛知県","三重県","滋賀県"
			,"京都府","大阪府","兵庫県","奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県"
			,"徳島県","香川県","愛媛県","高知県","福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県"};
	MyojiWorldData myojiWorldData;
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldDataDb;
	SQLiteDatabase myojiWorldUserDataDb;
	View.OnClickListener nextListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			if(scene == 1){
				// each prefecture's specialty item id is the prefecture code offset by 235
				treasureMap = myojiWorldData.getItem(235+prefectureCd);
				// The item goes into user data before any text or dialog is shown. For example,
				// code 13 stores item 248.
				myojiWorldUserData.insertItem(treasureMap);
				((TextView)findViewById(R.id.commentsTextView)).setText(
						prefectureStrings[prefectureCd]
								+"の観光課から"+treasureMap.get("item_name")+"をもらいました！");		
				nextButton.setText("OK");
				// The share panel is shown and its buttons wired only here, so a share press
				// always comes after treasureMap has been set.
				TableLayout shareLayout = (TableLayout)findViewById(R.id.tableLayout);
				shareLayout.setVisibility(View.VISIBLE);	
				Button twitterButton = (Button)findViewById(R.id.twitterButton);	
				twitterButton.setOnClickListener(tweetListener);	
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);
				// The themed wrapper gives the result dialog the MyDialogTheme style without
				// changing the activity's own theme.
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(TouristDivisionActivity.this, R.style.MyDialogTheme));
			    resultDialog.setContentView(R.layout.result_dialog);
			    resultDialog.setTitle(null);
			    ((TextView)resultDialog.findViewById(R.id.titleTextView)).setText(
			    		prefectureStrings[prefectureCd]+"の観光課");
			    ((TextView)resultDialog.findViewById(R.id.messageTextView)).setText(treasureMap.get("item_name")+"をもらいました！");
			    // Any failure opening or decoding the image is caught silently, so the dialog
			    // still appears, only without a picture.
			    try{
					InputStream is = null;
					String folderName = "";
			    	// item_kind chooses the asset folder, and kinds 2 and 3 share item/2/. Any
			    	// other kind leaves folderName empty, so the image name is opened from the
			    	// asset root.
			    	if(treasureMap.get("item_kind").toString().equals("1")){
			    		folderName = "item/1/";
			    	}else if(treasureMap.get("item_kind").toString().equals("2")
			    			|| treasureMap.get("item_kind").toString().equals("3")){
			    		folderName = "item/2/";
			    	}else if(treasureMap.get("item_kind").toString().equals("4")){
					    folderName = "item/4/";
			    	}else if(treasureMap.get("item_kind").toString().equals("5")){
			    		folderName = "item/5/";
			    	}else if(treasureMap.get("item_kind").toString().equals("6")){
			    		folderName = "item/6/";
			    	}
			    	is = getResources().getAssets().open(folderName + treasureMap.get("item_image").toString());
			    	Bitmap bitmap = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
					((ImageView)resultDialog.findViewById(R.id.imageView)).setImageBitmap(softBitmap.get());
					is.close();
				}catch(Exception e){							
				}
			    resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						  resultDialog.dismiss();
					}
			    });
			    resultDialog.show();
			    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
				am.getRingerMode();
				// Plays only if the player was created and the "music" preference is "1". A
				// missing preference counts as "1", so sound is on by default.
				if(shortSound2 != null && prefs.getString("music","1").equals("1")){
					shortSound2.start();
					shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp) {	
						}
					});
				}
				// The history entry repeats the on-screen message, tagged with "12".
				myojiWorldUserData.insertVillageHistory(
						prefectureStrings[prefectureCd]+"の観光課から"+treasureMap.get("item_name")+"をもらいました！","12");
			}else{
				Intent intent = new Intent(TouristDivisionActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
			// Runs after both branches, so the first press moves scene from 1 to 2.
			scene++;
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tourist_division);
		// On a restored instance prefectureCd is not read from the extras; it and scene are read
		// back from the saved state below.
		if ((savedInstanceState == null || savedInstanceState.isEmpty())
				&& getIntent().getExtras() != null && getIntent().getExtras().get("prefectureCd") != null) {
			// Reads the code only on a fresh start, and only when the extra exists. Otherwise
			// prefectureCd stays 0 until saved state is restored.
			prefectureCd = getIntent().getExtras().getInt("prefectureCd");
		}
		myojiWorldData = MyojiWorldData.getInstance(this, this.getResources().getAssets());
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, this.getResources().getAssets());	
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		// Set before the restore below, so a saved scene overrides it.
		scene = 1;
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			prefectureCd = savedInstanceState.getInt("prefectureCd");
			scene = savedInstanceState.getInt("scene");
		}
		try{
			// The sound resource is looked up by name. If creation throws, the exception is logged
			// and shortSound2 stays null, which the checks in the listener and in onDestroy allow
			// for.
			shortSound2 = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("jump09", "raw", getPackageName()));
		}catch(Exception e){
			e.printStackTrace();
		}
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		((TextView)findViewById(R.id.titleTextView)).setText(
				prefectureStrings[prefectureCd]+"の観光課から名産品が届きました");
		((TextView)findViewById(R.id.commentsTextView)).setText(
				prefectureStrings[Integer.parseInt(prefs.getString("prefecture", ""))]+"の知事さまに、" +
						prefectureStrings[prefectureCd]+"の名産品を持ってまいりました。今後ともよろしくお願いします。");		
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
		// The player is released only when it was created.
		if (shortSound2 != null) {
			shortSound2.release();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving scene keeps a recreated screen on the same step, so a press after rotation still
		// leads to the village.
		outState.putInt("prefectureCd", prefectureCd);
		outState.putInt("scene", scene);
	}
	View.OnClickListener tweetListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(
						getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				// The message is URL-encoded into the text parameter of the tweet intent URL. The
				// flags open the handling app in a task separate from this game.
				String comment = "【世界村を作ろう】" + 
				prefectureStrings[prefectureCd]+"の観光課から"+treasureMap.get("item_name")+"をもらいました！"+
				" https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #世界村";
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://twitter.com/intent/tweet?text="+URLEncoder.encode(comment, "utf-8")));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	View.OnClickListener facebookListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(
						getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				String comment = "【世界村を作ろう】" + 
				prefectureStrings[prefectureCd]+"の観光課から"+treasureMap.get("item_name")+"をもらいました！"+
				" https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
				// Only the message text is encoded here; the link parameter is already written
				// percent-encoded.
				Intent intent = new Intent(Intent.ACTION_VIEW, 					
						Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
								+ URLEncoder.encode(comment, "utf-8")
								+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld" 
								+ "&redirect_uri=https://app-home.example"));		
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	View.OnClickListener lineListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				try {
					// getApplicationInfo throws NameNotFoundException when the LINE package is
					// absent, which sends control to the alert below instead of the share intent.
					pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences prefs = getSharedPreferences(
							getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					Uri uri=Uri.parse("line://msg/text/" + URLEncoder.encode("【世界村を作ろう】" + 
							prefectureStrings[prefectureCd]+"の観光課から"+treasureMap.get("item_name")+"をもらいました！"+
							" https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ", "utf-8").replace("+", "%20"));
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);					
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							new ContextThemeWrapper(TouristDivisionActivity.this, R.style.MyDialogTheme))
				    .setTitle("")
				    .setMessage("LINEがインストールされていません")
				    .setPositiveButton("OK", null)
				    .show();
				    // Taps outside the alert do not close it, so the player must press OK.
				    alertDialog.setCanceledOnTouchOutside(false); 
				}
			} catch(Exception e){
				 e.printStackTrace();
			}
		}
	};
}
