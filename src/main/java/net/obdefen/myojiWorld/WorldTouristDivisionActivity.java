/*
 * Shows the screen where a country's tourist office delivers its specialty item to the player,
 * then returns to the village. onCreate takes the country code from the intent or from saved
 * state, loads that country's record, picks a picture by its race value and builds a greeting with
 * the player's name. The first tap on the next button looks up the country's item, adds it to the
 * player's data, shows a result dialog, plays a sound, logs the event and reveals the share
 * buttons. The second tap opens VillageActivity and finishes. The share listeners read countryMap
 * and treasureMap, which the first tap must fill.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class WorldTouristDivisionActivity extends TemplateGameMainActivity {
	/**
	 * Key passed to getCountry; onSaveInstanceState stores it so a recreated screen shows the same
	 * country.
	 */
	int countryCd;
	MyojiWorldData myojiWorldData;
	SQLiteDatabase myojiWorldDataDb;
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldUserDataDb;
	
	String myoji;
	int rank;
	
	/**
	 * countryMap is filled in onCreate and is read for the race, country_name and tourist_item_id
	 * keys; treasureMap stays null until the first tap on the next button.
	 */
	Map countryMap;
	Map treasureMap;
	
	/**
	 * Sound effect for receiving the item; it stays null if creation throws, and onDestroy
	 * releases it.
	 */
	MediaPlayer shortSound2;

    /**
     * Step of the screen: 1 means the item has not been granted yet, and any other value makes the
     * next tap leave the screen.
     */
    int scene;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.world_tourist_division);
		//インテントのエクストラが設定されていたら国コード取得
		if (savedInstanceState==null||savedInstanceState.isEmpty()){
			// On a fresh launch the country code is read only if the extra is present; otherwise
			// countryCd stays at its default of 0 and that country is loaded. A recreated screen
			// reads it back from the saved state.
			if (getIntent().getExtras()!=null&&getIntent().getExtras().get("countryCd")!=null){
				countryCd = getIntent().getExtras().getInt("countryCd");
			}
		} else {
			countryCd = savedInstanceState.getInt("countryCd");
		}
		
		myojiWorldData = MyojiWorldData.getInstance(WorldTouristDivisionActivity.this, getResources().getAssets());
		myojiWorldUserData = MyojiWorldUserData.getInstance(WorldTouristDivisionActivity.this, getResources().getAssets());;
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

        scene = 1;
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            // A recreated screen keeps its step, so the item is not granted a second time.
            scene = savedInstanceState.getInt("scene");
        }

		//各種SE
		try {
			// The raw resource is found by name at run time; MediaPlayer.create returns null when
			// it cannot build a player, which is why later uses check for null.
			shortSound2 = MediaPlayer.create(getApplicationContext(), 
					getResources().getIdentifier("jump09", "raw", getPackageName()));
		} catch (Exception e){
			e.printStackTrace();
		}

		// Only the player's name is read here; if it is unset, the greeting gets an empty string.
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		
		countryMap = myojiWorldData.getCountry(countryCd);
		ImageView touristImageView = (ImageView) findViewById(R.id.imageView);
		// The race value is parsed from its string form; 1, 2 and 3 each pick a picture, and any
		// other value keeps the layout's own image.
		if (Integer.parseInt(countryMap.get("race").toString())==1){
			touristImageView.setImageResource(R.drawable.world_tourist_division1);
		} else if (Integer.parseInt(countryMap.get("race").toString())==2){
			touristImageView.setImageResource(R.drawable.world_tourist_division2);
		} else if (Integer.parseInt(countryMap.get("race").toString())==3){
			touristImageView.setImageResource(R.drawable.world_tourist_division3);
		}
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(countryMap.get("country_name") + "の観光局から名産品が届きました");

		TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
		commentsTextView.setText("日本の総理大臣" + prefs.getString("myoji","") + "さまに、" + countryMap.get("country_name") + "の名産品を持ってまいりました。今後ともよろしくお願いします。");
	}
	
	OnClickListener nextListener = new OnClickListener(){
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			// Example: on the first tap scene is 1, so the item is granted and scene becomes 2; on
			// the next tap the else branch opens the village.
			if (scene==1){
				//名産品ID取得
				int treasureId = Integer.parseInt(countryMap.get("tourist_item_id").toString());
				//名産品アイテム取得
				treasureMap = myojiWorldData.getItem(treasureId);
				//アイテム獲得
				myojiWorldUserData.insertItem(treasureMap);
				
				TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
				commentsTextView.setText(countryMap.get("country_name") + "の観光局から" + treasureMap.get("item_name") + "をもらいました！");				
				nextButton.setText("OK");
				// The share row appears only after treasureMap is set, because all three share
				// listeners build their text from it.
				TableLayout shareLayout = (TableLayout) findViewById(R.id.tableLayout);
				shareLayout.setVisibility(View.VISIBLE);
				final Button twitterButton = (Button) findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);
				Button facebookButton = (Button) findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);				
				Button lineButton = (Button) findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);				
				
				//獲得ダイアログ
				final Dialog resultDialog = new Dialog(
						new ContextThemeWrapper(WorldTouristDivisionActivity.this, R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
				
				TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
				titleTextView.setText("");
				TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);				
				messageTextView.setText(treasureMap.get("item_name") + "をもらいました！");
				try {
					String itemDir = "";
					// item_kind picks the asset folder: 1 uses item/1/, 2 and 3 share item/2/, and
					// 4, 5 and 6 each have their own folder; any other kind leaves the prefix
					// empty, so item_image is opened from the assets root.
					if (treasureMap.get("item_kind").toString().equals("1")){
						itemDir = "item/1/";
					} else if (treasureMap.get("item_kind").toString().equals("2")||treasureMap.get("item_kind").toString().equals("3")){
						itemDir = "item/2/";
					} else if (treasureMap.get("item_kind").toString().equals("4")){
						itemDir = "item/4/";
					} else if (treasureMap.get("item_kind").toString().equals("5")){
						itemDir = "item/5/";
					} else if (treasureMap.get("item_kind").toString().equals("6")){
						itemDir = "item/6/";
					}
					// If the asset cannot be opened or decoded, the exception is swallowed and the
					// dialog still shows, without a picture.
					InputStream ims = getResources().getAssets().open(itemDir + treasureMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(ims); 
					SoftReference<Bitmap> softBmp = new SoftReference<Bitmap>(bitmap);
		    		ImageView iv = (ImageView)resultDialog.findViewById(R.id.imageView);					
		    		iv.setImageBitmap(softBmp.get());
		    		ims.close();
				} catch (Exception e){
					
				}
				Button okButton = (Button) resultDialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						resultDialog.dismiss();
					}        	
				});
				resultDialog.show();
				
				
				// The sound plays only when the player exists and the "music" preference is "1",
				// which is also the default when the preference is unset.
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = am.getRingerMode();
				//効果音
				if (shortSound2!=null){
					if (prefs.getString("music","1").equals("1")){
						shortSound2.start();
						shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp){}
						});
					}
				}
				
				//村の年表に登録
				myojiWorldUserData.insertVillageHistory(countryMap.get("country_name") + "の観光局から" + treasureMap.get("item_name") + "をもらいました！","12");		
			} else {
				// Any tap after the first leaves for VillageActivity; finish removes this screen,
				// so back does not return to it.
				Intent intent = new Intent(WorldTouristDivisionActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
			// Runs after both branches, so a single tap never both grants the item and leaves.
			scene++;
		}
	};	
	
	OnClickListener tweetListener = new OnClickListener(){
		public void onClick(View v) {
			try {
		        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				// The share text is a fixed title, the received-item message, the store link and a
				// hashtag; the whole text is URL-encoded as UTF-8 into the text parameter.
				String tweetText = "【世界村を作ろう】"
						+ countryMap.get("country_name") + "の観光局から" + treasureMap.get("item_name") + "をもらいました！"
						+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld"
						+ " #世界村";

				StringBuilder sb = new StringBuilder();
				sb.append("https://twitter.com/intent/tweet?");
				sb.append("text=" + URLEncoder.encode(tweetText, "utf-8"));
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
				// The browser or app opens in a new task. Any failure, such as no app to handle
				// the link, is caught and only logged.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	OnClickListener facebookListener = new OnClickListener(){
		public void onClick(View v) {
			try {
		        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				// The same message without the hashtag goes in the description parameter; the link
				// parameter is already percent-encoded, so it is appended as written.
				String tweetText = "【世界村を作ろう】"
						+ countryMap.get("country_name") + "の観光局から" + treasureMap.get("item_name") + "をもらいました！"
						+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
				StringBuilder sb = new StringBuilder();
				sb.append("https://www.facebook.com/dialog/feed?");
				sb.append("app_id=YOUR_FACEBOOK_APP_ID");
				sb.append("&display=popup");
				sb.append("&description=" + URLEncoder.encode(tweetText, "utf-8"));
				sb.append("&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld");
				sb.append("&redirect_uri=https://village-game.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	OnClickListener lineListener = new OnClickListener(){
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
            	try {
					// Serves as an install check: getApplicationInfo throws NameNotFoundException
					// when the LINE package is absent, which jumps to the dialog below.
					pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					String tweetText = "【世界村を作ろう】"
							+ countryMap.get("country_name") + "の観光局から" + treasureMap.get("item_name") + "をもらいました！"
							+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
					Uri lineUri = Uri.parse("line://msg/text/" + 
				            URLEncoder.encode(tweetText, "utf-8").replace("+", "%20"));
		            Intent lineIntent = new Intent(Intent.ACTION_VIEW, lineUri);
		            lineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		            startActivity(lineIntent);
        		} catch (NameNotFoundException e) {
					// Tells the player that LINE is not installed; the dialog only closes through
					// its OK button or back, not by tapping outside it.
					Dialog lineDialog = new AlertDialog.Builder(new ContextThemeWrapper(WorldTouristDivisionActivity.this, R.style.MyDialogTheme))
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
					.show();
					lineDialog.setCanceledOnTouchOutside(false);
            	}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onStart(){
		super.onStart();
	}
 
	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Frees the player created in onCreate; when creation failed there is nothing to release.
		if (shortSound2 != null){
			shortSound2.release();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// onCreate reads both values back when the bundle is not empty, so the screen reopens on
		// the same country and step without granting the item again.
		outState.putInt("countryCd", countryCd);
		outState.putInt("scene", scene);
	}
}
