/*
 * Runs a timed, turn-based fight between the player's family and one country, which arrives as a
 * serializable map, and then records how it ended. onCreate reads that map from the launch intent
 * or from saved state, opens the data stores, and shows equipped items and a power multiplier. The
 * start button's listener builds two health gauges and schedules MyTimerTask, which posts battle()
 * to the UI thread every 1.5 s. battle() picks the attacker by turn parity and shrinks one gauge
 * per tick. When a gauge empties, it cancels the timer and either stores the conquest and shows a
 * result panel, or takes residents away and shows two dialogs. The panel's OK awards any treasure
 * item, then checks whether the whole region is held to grant an office rank, before leaving for
 * the world map or the game-over screen.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * World battle.
 *
 */
public class WorldBattleActivity extends TemplateActivity{

	//Class instance
	MyojiWorldData myojiWorldData;
	/**
	 * Store for the player's items, residents, conquered and allied countries and history rows,
	 * taken as a shared instance in onCreate; every listener and battle() read and write it.
	 */
	MyojiWorldUserData myojiWorldUserData;
	/**
	 * Readable handles opened in onCreate from the two data helpers and kept for the activity's
	 * lifetime.
	 */
	SQLiteDatabase myojiWorldDataDb;
	SQLiteDatabase myojiWorldUserDataDb;
	/**
	 * Sound effects created in onCreate from raw resources by name. Each may stay null if creation
	 * fails, so every start() call checks for null, and onDestroy releases both.
	 */
	MediaPlayer shortSoundWin;
	MediaPlayer shortSoundHit;
	
	//Variables
	Map worldMap;
	/**
	 * Red bar for the enemy's remaining strength. Its laid-out width in pixels is the enemy's
	 * health: it starts at 200 dp, and battle() reads getWidth() and sets a narrower width on each
	 * player turn.
	 */
	View enemyGaugeView;
	/**
	 * Blue bar for the village's remaining strength, built like the enemy bar but placed 400 dp
	 * down; battle() shrinks it on enemy turns.
	 */
	View villageGaugeView;
	/**
	 * Flat extra damage added to each player hit after the other adjustments; it starts at 0.
	 */
	int rareBonus = 0;
	/**
	 * Panel between the two gauges where battle() writes, each turn, which side attacked.
	 */
	TextView attackTextView;
	int attackLabelAnimationCount;
	int enemyImageWrapAnimationCount;
	/**
	 * Display density factor, assigned in onCreate from getDisplayMetrics().density. Every dp size
	 * here is multiplied by it, so 200 dp becomes 400 px at density 2.
	 */
	float scaledDensity;
	/**
	 * Turn counter, set to 0 in onCreate and incremented by battle(). Even values mean the player
	 * attacks and odd values mean the enemy does, so the player always moves first.
	 */
	int turn;
	/**
	 * Summed offense and defense effects of the equipped items, loaded once in onCreate. battle()
	 * uses them as percentages of the base damage, divided again by ten.
	 */
	double itemEffectOffense;
	double itemEffectDefense;
	
	/**
	 * Set by the start button and cancelled when a gauge empties or the activity is destroyed;
	 * null means no battle is ticking.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;	
	/**
	 * Created during construction on the main thread, so Runnables posted to it from the timer
	 * thread run on the UI thread, where views may be changed.
	 */
	Handler mHandler = new Handler();

	//バトル開始バトン
	View.OnClickListener startListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The preferences supply the saved family name for the village label. Hiding the start
			// button with the intro views means it cannot be tapped again to schedule a second
			// timer.
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			
			((TextView)WorldBattleActivity.this.findViewById(R.id.titleTextView)).setVisibility(View.INVISIBLE);
			((TextView)WorldBattleActivity.this.findViewById(R.id.enemyTextView)).setVisibility(View.INVISIBLE);
			((FrameLayout)WorldBattleActivity.this.findViewById(R.id.villageFrameLayout)).setVisibility(View.INVISIBLE);
			((Button)WorldBattleActivity.this.findViewById(R.id.startButton)).setVisibility(View.INVISIBLE);
			
			// Both gauges are plain coloured Views sized by layout params, so their current width
			// doubles as the health value that battle() reads back.
			enemyGaugeView = new View(WorldBattleActivity.this);
			enemyGaugeView.setBackgroundColor(Color.RED);
			// 200 × 20 dp, pinned top-left with a 60 dp left margin, so the bar shrinks from its
			// right end when battle() narrows it.
			FrameLayout.LayoutParams LayoutParams1 =
				new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
			LayoutParams1.gravity = Gravity.TOP|Gravity.LEFT;
			LayoutParams1.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);					
			enemyGaugeView.setLayoutParams(LayoutParams1);

			villageGaugeView = new View(WorldBattleActivity.this);
			villageGaugeView.setBackgroundColor(Color.BLUE);
			FrameLayout.LayoutParams LayoutParams2 =
				new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
			LayoutParams2.gravity = Gravity.TOP|Gravity.LEFT;
			LayoutParams2.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);					
			villageGaugeView.setLayoutParams(LayoutParams2);
			
			// The root frame of world_battle; the gauges, labels and later the win panel are all
			// stacked into it.
			FrameLayout frameLayout = (FrameLayout)WorldBattleActivity.this.findViewById(R.id.frameLayout);
			frameLayout.addView(enemyGaugeView);
			frameLayout.addView(villageGaugeView);
			
			{
				// Labels for each gauge: a name line, a "戦闘力" caption, and "0%" / "100%" markers
				// at the bar's two ends. The village block (360–400 dp down) mirrors the enemy
				// block (20–60 dp down).
				TextView textView = new TextView(WorldBattleActivity.this);
				FrameLayout.LayoutParams LayoutParams =
				new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
				LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
				LayoutParams.setMargins((int)(30 * scaledDensity), (int)(20 * scaledDensity), 0, 0);
				textView.setLayoutParams(LayoutParams);
				// worldMap must hold "country_name"; the same key is read by the share texts,
				// dialogs and history rows.
				textView.setText("敵:" + worldMap.get("country_name"));
				frameLayout.addView(textView);

				textView = new TextView(WorldBattleActivity.this);
				LayoutParams =
					new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
				LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
				LayoutParams.setMargins((int)(60 * scaledDensity), (int)(40 * scaledDensity), 0, 0);
				textView.setLayoutParams(LayoutParams);
				textView.setText("戦闘力");
				frameLayout.addView(textView);
				
				textView = new TextView(WorldBattleActivity.this);
				LayoutParams =
				new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
				LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
				LayoutParams.setMargins((int)(30 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
				textView.setLayoutParams(LayoutParams);
				textView.setText("0%");
				frameLayout.addView(textView);

				textView = new TextView(WorldBattleActivity.this);
				LayoutParams =
				new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
				LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
				LayoutParams.setMargins((int)(270 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
				textView.setLayoutParams(LayoutParams);
				textView.setText("100%");
				frameLayout.addView(textView);

				textView = new TextView(WorldBattleActivity.this);
				LayoutParams =
					new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
				LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
				LayoutParams.setMargins((int)(30 * scaledDensity), (int)(360 * scaledDensity), 0, 0);
				textView.setLayoutParams(LayoutParams);
				// Family name from preferences, falling back to an empty string, followed by "家".
				textView.setText(settings.getString("myoji", "") + "家");
				frameLayout.addView(textView);
				
				textView = new TextView(WorldBattleActivity.this);
				LayoutParams =
					new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
				LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
				LayoutParams.setMargins((int)(60 * scaledDensity), (int)(380 * scaledDensity), 0, 0);
				textView.setLayoutParams(LayoutParams);
				textView.setText("戦闘力");
				frameLayout.addView(textView);
				
				textView = new TextView(WorldBattleActivity.this);
				LayoutParams =
				new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
				LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
				LayoutParams.setMargins((int)(30 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
				textView.setLayoutParams(LayoutParams);
				textView.setText("0%");
				frameLayout.addView(textView);

				textView = new TextView(WorldBattleActivity.this);
				LayoutParams =
				new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
				LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
				LayoutParams.setMargins((int)(270 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
				textView.setLayoutParams(LayoutParams);
				textView.setText("100%");
				frameLayout.addView(textView);
			}
			
			// 240 × 60 dp panel with the attack_back drawable, 280 dp down between the two gauges;
			// only its text changes per turn.
			attackTextView = new TextView(WorldBattleActivity.this);
			FrameLayout.LayoutParams LayoutParams =
				new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(60 * scaledDensity));
			LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
			LayoutParams.setMargins((int)(40 * scaledDensity), (int)(280 * scaledDensity), 0, 0);
			attackTextView.setLayoutParams(LayoutParams);
			attackTextView.setBackgroundResource(R.drawable.attack_back);
			frameLayout.addView(attackTextView);
    		
			// A daemon Timer, so it does not keep the process alive. The first tick comes 1000 ms
			// after the tap, then one every 1500 ms until a gauge empties or onDestroy cancels it.
			timerTask = new MyTimerTask();
			mTimer = new Timer(true);
			mTimer.schedule(timerTask, 1000, 1500);
		}
	};

	//Twitter button
	View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Builds a victory message naming the conquered country, encodes it as UTF-8 into the
			// tweet-intent query, and opens it with ACTION_VIEW. Any failure, such as no app
			// handling the URI, is printed and the tap does nothing.
			try{
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String str = "【世界村を作ろう】" + worldMap.get("country_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #世界村";
				Intent i = new Intent(Intent.ACTION_VIEW,
			    Uri.parse("https://twitter.com/intent/tweet?text="+URLEncoder.encode(str,"utf-8")));
				// NEW_TASK together with MULTIPLE_TASK launches the target in a fresh task,
				// separate from this game's back stack.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				   | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	//Facebook button
	View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String str = "【世界村を作ろう】" + worldMap.get("country_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
				// Opens the Facebook feed dialog in a browser. The description is encoded at
				// runtime, while the store link is written already percent-encoded so it survives
				// as one query value.
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/dialog/feed"
				+ "?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
				+ URLEncoder.encode(str,"utf-8")
				+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld"
				+ "&redirect_uri=https://share-redirect.example"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				   | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	//Line button
	//Lineボタン動作
	View.OnClickListener lineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				PackageManager pm = getPackageManager();
			    try {
			        // getApplicationInfo throws NameNotFoundException when the LINE package is
			        // absent. That jumps to the dialog below instead of firing a URI nothing can
			        // open.
			        pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String str = "【世界村を作ろう】" + worldMap.get("country_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
					// URLEncoder uses form encoding, turning spaces into "+". The replace turns
					// them into %20 so the message path keeps its spaces.
					Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("line://msg/text/"+URLEncoder.encode(str ,"utf-8").replace("+", "%20")));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				       | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(i);
			    } catch(PackageManager.NameNotFoundException e) {
			        // Notice for the missing app. Touching outside it does not close it; only OK
			        // does.
			        final Context c = new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme);
					AlertDialog alert1 = new AlertDialog.Builder(c)
						.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show();
					alert1.setCanceledOnTouchOutside(false);
			    }
			}catch(Exception e){
					e.printStackTrace();
			}
		}					
	};
	
	//OK Button
	//バトル終了
	View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The editor is only used by the region-conquest branches to store the new officeRank.
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);			
			SharedPreferences.Editor editor = settings.edit(); 

			// "treasure_item_id" of 0 means the country holds no treasure. Any other id is looked
			// up in the item data and added to the player's items.
			int treasureId = Integer.parseInt(worldMap.get("treasure_item_id").toString());
			if( treasureId != 0 ){
				Map itemMap = myojiWorldData.getItem(treasureId);
				myojiWorldUserData.insertItem(itemMap);
				
				// Custom result dialog that cannot be cancelled, so the player must press its OK.
				// That OK runs resultDialogListener, which does the region check this method skips
				// by returning early.
				Dialog alert1 = new Dialog(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme));
				alert1.setContentView(R.layout.result_dialog);
				alert1.setTitle(null); 
				alert1.setCancelable(false);
				alert1.setCanceledOnTouchOutside(false);
				TextView titleTextView = ((TextView)alert1.findViewById(R.id.titleTextView));
				titleTextView.setText(worldMap.get("country_name").toString()+"の"+itemMap.get("item_name").toString()+"を手に入れました！");
				TextView messageTextView = ((TextView)alert1.findViewById(R.id.messageTextView));
				messageTextView.setText("");
				// Logs the same "obtained" sentence to the village history under category "37".
				myojiWorldUserData.insertVillageHistory(worldMap.get("country_name").toString()+"の"+itemMap.get("item_name").toString()+"を手に入れました！", "37" );
				
				try{
					String folderName = "";
					// Maps item_kind to an asset folder: 1 → item/1/, 2 and 3 share item/2/, 4–6
					// have their own. Any other kind leaves the folder empty, so the image is
					// looked up at the asset root.
					if(itemMap.get("item_kind").toString().equals("1")){
						folderName = "item/1/";
					}else if(itemMap.get("item_kind").toString().equals("2") ||
							itemMap.get("item_kind").toString().equals("3")
							){
						folderName = "item/2/";
					}else if(itemMap.get("item_kind").toString().equals("4")){
						folderName = "item/4/";
					}else if(itemMap.get("item_kind").toString().equals("5")){
						folderName = "item/5/";
					}else if(itemMap.get("item_kind").toString().equals("6")){
						folderName = "item/6/";
					}
					// Any failure here, such as a missing asset file, is swallowed and leaves the
					// dialog's image blank; the award itself has already been stored.
					InputStream ims = getResources().getAssets().open(folderName +itemMap.get("item_image").toString());
					Bitmap imgBmp = BitmapFactory.decodeStream(ims);

					// imgBmp still holds the bitmap strongly, so get() returns it here, or null if
					// decoding failed.
					SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(imgBmp);
					ImageView imageView = (ImageView)alert1.findViewById(R.id.imageView);
					imageView.setImageBitmap( softBitmap.get() );
					ims.close(); 					
				}catch (Exception e) {;}

				// The early return leaves the region check to resultDialogListener, run after the
				// treasure dialog is acknowledged.
				alert1.findViewById(R.id.okButton).setOnClickListener(resultDialogListener);
				alert1.show();
				return;
			}
			
			//get country area
			int area = Integer.parseInt(worldMap.get("area").toString());
	
			// Counts of held and allied countries in this area. battle() stored the just-won
			// country before this button existed, so the count already includes it.
			int underControllCountry = myojiWorldUserData.getUnderControllCountry(area);
			int allianceCountry = myojiWorldUserData.getAllianceCountry(area);
			
			// Each area needs an exact total of held plus allied countries: 1→11, 2→8, 3→9, 4→10,
			// 5→10, 6→11, 7→9, 8→12, 9→6, 10→8. For example, area 9 with 4 held and 2 allied
			// matches, and the rank stored is area + 8, here 17.
			if( area == 1 && 11 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("東アジア")
				.setMessage("おめでとうございます。東アジアを制圧し、東アジア王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						// This branch opens the world map at area + 1 (area 2); the other region
						// branches reopen the same area.
						i.putExtra("area", area + 1);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				// The dialog only closes through its OK, which is what starts the next screen and
				// finishes this one.
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 9); //9=east asia
				// show() returns at once, so the rank, its history row and the village history
				// entry (category "13") are written before the player taps OK.
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("東アジア王","0", 9 );
				myojiWorldUserData.insertVillageHistory("「東アジア王」に任命されました！","13");

			}else if( area == 2 && 8 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("オセアニア")
				.setMessage("おめでとうございます。オセアニアを制圧し、オセアニア王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);
				
				//let user to be officer
				editor.putInt("officeRank", 10); //10 = オセアニア
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("オセアニア王","0", 10 );
				myojiWorldUserData.insertVillageHistory("「オセアニア王」に任命されました！","13");
			}else if( area == 3 && 9 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("南アジア・中央アジア")
				.setMessage("おめでとうございます。南アジア・中央アジアを制圧し、南・中央アジア王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);
				
				//let user to be officer
				editor.putInt("officeRank", 11); //11 = 南・中央アジア
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("南・中央アジア王","0", 11 );
				myojiWorldUserData.insertVillageHistory("「南・中央アジア王」に任命されました！","13");
			}else if( area == 4 && 10 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("中東")
				.setMessage("おめでとうございます。中東を制圧し、中東王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);
				
				//let user to be officer
				editor.putInt("officeRank", 12); //12 = 中東
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("中東王","0", 12 );
				myojiWorldUserData.insertVillageHistory("「中東王」に任命されました！","13");
			}else if( area == 5 && 10 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("北アフリカ")
				.setMessage("おめでとうございます。北アフリカを制圧し、北アフリカ王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);
				
				//let user to be officer
				editor.putInt("officeRank", 13); //13=North Africa
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("北アフリカ王","0", 13 );
				myojiWorldUserData.insertVillageHistory("「北アフリカ王」に任命されました！","13");
			}else if( area == 6 && 11 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("南アフリカ")
				.setMessage("おめでとうございます。南アフリカを制圧し、南アフリカ王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);
				
				//let user to be officer
				editor.putInt("officeRank", 14); //14=南アフリカ
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("南アフリカ王","0", 14 );
				myojiWorldUserData.insertVillageHistory("「南アフリカ王」に任命されました！","13");
			}else if( area == 7 && 9 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("東ヨーロッパ")
				.setMessage("おめでとうございます。東ヨーロッパを制圧し、東ヨーロッパ王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);
				
				//let user to be officer
				editor.putInt("officeRank", 15); //15=東ヨーロッパ
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("東ヨーロッパ王","0", 15 );
				myojiWorldUserData.insertVillageHistory("「東ヨーロッパ王」に任命されました！","13");
			}else if( area == 8 && 12 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("西ヨーロッパ")
				.setMessage("おめでとうございます。西ヨーロッパを制圧し、西ヨーロッパ王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);
				
				//let user to be officer
				editor.putInt("officeRank", 16); //16=西ヨーロッパ
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("西ヨーロッパ王","0", 16 );
				myojiWorldUserData.insertVillageHistory("「西ヨーロッパ王」に任命されました！","13");
			}else if( area == 9 && 6 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("南米")
				.setMessage("おめでとうございます。南米を制圧し、南米王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 17); //17=南米
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("南米王","0", 17 );
				myojiWorldUserData.insertVillageHistory("「南米王」に任命されました！","13");
				
			}else if( area == 10 && 8 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("北中米")
				.setMessage("おめでとうございます。北中米を制圧し、北中米王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						// The last area ends the game: OK opens GameOverActivity instead of the
						// world map, with no area extra.
						Intent i = new Intent(WorldBattleActivity.this, GameOverActivity.class);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 18); //18 = 北中米
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("北中米王","0", 18 );
				myojiWorldUserData.insertVillageHistory("「北中米王」に任命されました！","13");
			}else{
				// No region was completed by this win, so the player goes straight back to the map
				// of the same area.
				Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
				i.putExtra("area", area);
				startActivity(i);

				WorldBattleActivity.this.finish();
			}
		}
	};

	/**
	 * OK button of the result dialog
	 */
	View.OnClickListener resultDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Runs after the treasure dialog's OK and repeats okListener's region check,
			// thresholds, ranks and navigation, so a win with a treasure still grants regional
			// rank.
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit(); 
			//get country area
			int area = Integer.parseInt(worldMap.get("area").toString());
	
			// Read after the treasure was awarded; as in okListener, the count already includes
			// the country just conquered.
			int underControllCountry = myojiWorldUserData.getUnderControllCountry(area);
			int allianceCountry = myojiWorldUserData.getAllianceCountry(area);
			
			// Same exact-total rule as okListener: area 1 needs 11 held plus allied, and stores
			// rank 9.
			if( area == 1 && 11 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("東アジア")
				.setMessage("おめでとうございます。東アジアを制圧し、東アジア王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						// As in okListener, only the area 1 branch moves the map on to area + 1.
						i.putExtra("area", area + 1);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 9); //9=east asia
				// Committed while the congratulation dialog is still open, before the player
				// presses OK.
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("東アジア王","0", 9 );
				myojiWorldUserData.insertVillageHistory("「東アジア王」に任命されました！","13");
			}else if( area == 2 && 8 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("オセアニア")
				.setMessage("おめでとうございます。オセアニアを制圧し、オセアニア王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);
				
				//let user to be officer
				editor.putInt("officeRank", 10); //10 = オセアニア
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("オセアニア王","0", 10 );
				myojiWorldUserData.insertVillageHistory("「オセアニア王」に任命されました！","13");
			}else if( area == 3 && 9 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("南アジア・中央アジア")
				.setMessage("おめでとうございます。南アジア・中央アジアを制圧し、南・中央アジア王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 11);
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("南・中央アジア王","0", 11 );
				myojiWorldUserData.insertVillageHistory("「南・中央アジア王」に任命されました！","13");
			}else if( area == 4 && 10 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("中東")
				.setMessage("おめでとうございます。中東を制圧し、中東王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 12);
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("中東王","0", 12 );
				myojiWorldUserData.insertVillageHistory("「中東王」に任命されました！","13");
			}else if( area == 5 && 10 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("北アフリカ")
				.setMessage("おめでとうございます。北アフリカを制圧し、北アフリカ王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 13);
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("北アフリカ王","0", 13 );
				myojiWorldUserData.insertVillageHistory("「北アフリカ王」に任命されました！","13");
			}else if( area == 6 && 11 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("南アフリカ")
				.setMessage("おめでとうございます。南アフリカを制圧し、南アフリカ王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 14);
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("南アフリカ王","0", 14 );
				myojiWorldUserData.insertVillageHistory("「南アフリカ王」に任命されました！","13");
			}else if( area == 7 && 9 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("東ヨーロッパ")
				.setMessage("おめでとうございます。東ヨーロッパを制圧し、東ヨーロッパ王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 15);
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("東ヨーロッパ王","0", 15 );
				myojiWorldUserData.insertVillageHistory("「東ヨーロッパ王」に任命されました！","13");
			}else if( area == 8 && 12 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("西ヨーロッパ")
				.setMessage("おめでとうございます。西ヨーロッパを制圧し、西ヨーロッパ王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 16);
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("西ヨーロッパ王","0", 16 );
				myojiWorldUserData.insertVillageHistory("「西ヨーロッパ王」に任命されました！","13");
			}else if( area == 9 && 6 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("南米")
				.setMessage("おめでとうございます。南米を制圧し、南米王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
						i.putExtra("area", area);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 17);
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("南米王","0", 17 );
				myojiWorldUserData.insertVillageHistory("「南米王」に任命されました！","13");
				
			}else if( area == 10 && 8 == (underControllCountry + allianceCountry)){
				AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
				.setTitle("北中米")
				.setMessage("おめでとうございます。北中米を制圧し、北中米王になりました。")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int sumthin) 
					{
						// Completing area 10 leads to the game-over screen rather than another
						// map.
						Intent i = new Intent(WorldBattleActivity.this, GameOverActivity.class);
						startActivity(i);
						WorldBattleActivity.this.finish();
					}
				}).show();
				alert1.setCanceledOnTouchOutside(false);

				//let user to be officer
				editor.putInt("officeRank", 18);
				editor.commit();
				myojiWorldUserData.insertOfficeRankHistory("北中米王","0", 18 );
				myojiWorldUserData.insertVillageHistory("「北中米王」に任命されました！","13");
			}else{
				// No region completed: return to the same area's map and close the battle.
				Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
				i.putExtra("area", area);
				startActivity(i);
				WorldBattleActivity.this.finish();
			}
		}
	};
	
	/**
	 * Show equipped items
	 */
	View.OnClickListener itemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Fetched fresh on each tap, so the dialog reflects the current equipment.
			final List<Map<String, Object>> list = myojiWorldUserData.getFitItems();
			final Dialog dialog = new Dialog(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme));
			dialog.setContentView(R.layout.dia_history_dialog);
			dialog.setTitle("装備中アイテム"); 
			ListView listView = (ListView) dialog.findViewById(R.id.listView);

			//Extend base adapter
			final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Adapter over the equipped-item list. It uses positions as ids and inflates a new
			// dia_history_list row for each position.
			BaseAdapter adapter = new BaseAdapter() {
				@Override public Object getItem(int position) { return list.get(position); }
				@Override public int getCount() { return list.size(); }
				@Override public long getItemId(int position) { return position; }
				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					View view = layoutInflater.inflate(R.layout.dia_history_list, null);
					final ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
					TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
					Map<String, Object> map = list.get(position);
					
					//アイテムの画像を表示
					try{
						String folderName = "";
						if(map.get("item_kind").toString().equals("1")){
							folderName = "item/1/";
						}else if(map.get("item_kind").toString().equals("2") ||
								map.get("item_kind").toString().equals("3")
								){
							folderName = "item/2/";
						}else if(map.get("item_kind").toString().equals("4")){
							folderName = "item/4/";
						}else if(map.get("item_kind").toString().equals("5")){
							folderName = "item/5/";
						}else if(map.get("item_kind").toString().equals("6")){
							folderName = "item/6/";
						}
						
						InputStream ims = getResources().getAssets().open(folderName + map.get("item_image").toString());
						Bitmap imgBmp = BitmapFactory.decodeStream(ims);
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(imgBmp);
						imageView.setImageBitmap( softBitmap.get() );
						ims.close(); 					
					}catch (Exception e) {;}
					
					//NumberFormat
					NumberFormat nf = NumberFormat.getNumberInstance();
					nameTextView.setText(map.get("item_name").toString() + " x" + nf.format(Integer.parseInt(map.get("item_count").toString())));
					descriptionTextView.setText(map.get("item_text").toString());
					return view;
				}
			};
			
			//show list
			listView.setAdapter(adapter); 
			// OK only dismisses the list; the battle screen stays as it was.
			dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below.
		this.setContentView(R.layout.world_battle);

		//同じActivity内の再生成要求
		if( savedInstanceState == null || savedInstanceState.isEmpty() ){
			if(getIntent().getExtras() != null){
				if( getIntent().getExtras().get("worldMap") != null ){
					//画面遷移時の引数を取得
					worldMap = (Map)getIntent().getExtras().getSerializable("worldMap");
				}else{
					Intent i = new Intent(this, WorldActivity.class);
					startActivity(i);
					WorldBattleActivity.this.finish();
					return;
				}
			}
		}else{
			worldMap = (Map)savedInstanceState.getSerializable("worldMap");
		}

		//MyojiWorldData instance
		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();

		//MyojiWorldUserData instance
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

		//MediaPlayer
		try{
			// Sounds are looked up by resource name. A failure is printed and leaves the player
			// null, which battle() checks before playing.
			this.shortSoundHit = MediaPlayer.create(
					getApplicationContext(),
					getResources().getIdentifier( "hit01", "raw", getPackageName())
			);
			this.shortSoundWin = MediaPlayer.create(
					getApplicationContext(),
					getResources().getIdentifier( "kendo_girls05", "raw", getPackageName())
			);
		}
		catch(Exception e ){
			e.printStackTrace();
		}
		
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		
		TextView titleTextView = ((TextView)findViewById(R.id.titleTextView));
		// The title names the country being invaded; it and the enemy label are hidden when the
		// battle starts.
		titleTextView.setText(worldMap.get("country_name").toString() + "に攻め込みました");

		TextView enemyTextView = ((TextView)findViewById(R.id.enemyTextView));
		enemyTextView.setText("敵の情報:");

		//装備中アイテムがあるときは表示
		String equipmentInfo = "";
		// Up to four equipped items get their images shown. "装備なし" is appended to the village
		// label only when nothing is equipped; otherwise an empty string is appended.
		final List<Map<String, Object>> fitItemList = myojiWorldUserData.getFitItems();
		if(fitItemList.size() == 0){
			equipmentInfo = "装備なし";
		}else{
			int viewCount = 0;
			// The j < 4 test and the break cap the loop at the four fixed image views.
			for(int j = 0 ; j < fitItemList.size() ; j++){
				if( j < 4){
					Map settingItemInfo = fitItemList.get(j);
					
					//アイテムの画像を表示
					try{
						String folderName = "";
						if(settingItemInfo.get("item_kind").toString().equals("1")){
							folderName = "item/1/";
						}else if(settingItemInfo.get("item_kind").toString().equals("2") ||
								settingItemInfo.get("item_kind").toString().equals("3")
								){
							folderName = "item/2/";
						}else if(settingItemInfo.get("item_kind").toString().equals("4")){
							folderName = "item/4/";
						}else if(settingItemInfo.get("item_kind").toString().equals("5")){
							folderName = "item/5/";
						}else if(settingItemInfo.get("item_kind").toString().equals("6")){
							folderName = "item/6/";
						}
							
						InputStream ims = getResources().getAssets().open(folderName+settingItemInfo.get("item_image").toString());
						Bitmap imgBmp = BitmapFactory.decodeStream(ims);

						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(imgBmp);

						FrameLayout.LayoutParams LayoutParams =
							new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(30 * scaledDensity));
						LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
						LayoutParams.setMargins((int)((125 + 30 * viewCount) * scaledDensity), (int)(15 * scaledDensity), 0, 0);

						ims.close(); 
						
						// The item's position picks which of the four fixed image views in the
						// layout gets its bitmap.
						if(j==0){
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView1);
							imageView.setImageBitmap( softBitmap.get() );
						}else if(j==1){
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView2);
							imageView.setImageBitmap( softBitmap.get() );
						}else if(j==2){
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView3);
							imageView.setImageBitmap( softBitmap.get() );
						}else if(j==3){
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView4);
							imageView.setImageBitmap( softBitmap.get() );
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					viewCount++;
				}else{
					break;
				}
			}
		}

		TextView villageTextView = ((TextView)findViewById(R.id.villageTextView));
		// The village label shows the family name and the equipment note, and tapping it opens the
		// equipped-item list via itemListener.
		villageTextView.setText(settings.getString("myoji", "") + "家の情報:" + equipmentInfo );
				
		//turn
		this.turn = 0;
		
		//item effect
		this.itemEffectOffense = myojiWorldUserData.getFitEffectOffense();
		this.itemEffectDefense = myojiWorldUserData.getFitEffectDefense();
		
		// Population above 100 gives a bonus of population / 20 (for example 120 → 6); 100 or less
		// gives 0. battle() computes the same bonus each turn.
		int villagePopulation = myojiWorldUserData.getPopulation();
		int villagePopulationBonus = 0;
		if(villagePopulation > 100){
			villagePopulationBonus = villagePopulation/20;  
		}
		
		// Shows ceil((defense + offense) / 5) as a multiplier. Offense 50 and defense 30 give "x
		// 16"; 50 and 31 give 16.2, shown as "x 17".
		TextView tvEffectInfo = (TextView)findViewById(R.id.powerRateTextView);
		tvEffectInfo.setText("x " + Integer.toString( (int)Math.ceil((
				itemEffectDefense + itemEffectOffense )/5 )));

		//倍率
		scaledDensity = getResources().getDisplayMetrics().density;

		//ボタンリスナー
		((Button)findViewById(R.id.startButton)).setOnClickListener(startListener);

		//村のアイテム確認
		villageTextView.setOnClickListener(itemListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//play background music
		BgmManager bgmManager = BgmManager.getInstance(WorldBattleActivity.this);
		bgmManager.playSound(R.raw.incandescence);
    }
	
	@Override
    protected void onPause() {
        super.onPause();
   		// Going to the background asks the shared manager to stop rather than stopping the player
   		// directly.
   		BgmManager bgmManager = BgmManager.getInstance(WorldBattleActivity.this);
        bgmManager.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}	
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // A battle left running stops here, with any tick already posted, so battle() does not
	    // run after the screen is gone.
	    if( mTimer != null){
	        mTimer.cancel();
	        mTimer=null;
	        mHandler.removeCallbacksAndMessages(null);
	    }
	    // Released here because the players hold native resources, and battle() cannot run after
	    // the timer and handler were cleared above.
	    if( shortSoundHit != null ){
	        shortSoundHit.release();
	    }
	    if( shortSoundWin != null ){
	        shortSoundWin.release();
	    }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saved so that a recreated activity restores the same country through the
	    // savedInstanceState branch in onCreate.
	    outState.putSerializable("worldMap", (Serializable)worldMap);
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
	 * Back is ignored so the fight cannot be left half-finished; the screen is exited only through
	 * the result panel's OK or the dialogs' OK buttons.
	 */
	@Override
	//バックキー無効化
	public void onBackPressed() {}	

	/**
	 * Runs one battle turn on the UI thread.
	 */
	class MyTimerTask extends TimerTask{
		/**
		 * Runs on the Timer's background thread. It only posts battle() to mHandler, because
		 * battle() changes views and must run on the UI thread.
		 */
		@Override
		public void run() {
		mHandler.post(new Runnable(){
			public void run(){
				battle();
			}
		});
		}
	}	
	
	/**
	 * Do battle.
	 */
	void battle(){
		// Each tick plays one turn: it shrinks the attacked gauge, advances the turn, and ends the
		// fight when a gauge reaches zero width.
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit(); 

		//record battle time.
		editor.putLong("battleTime", System.currentTimeMillis() );
		// Each tick commits the current wall-clock time as "battleTime", synchronously, before any
		// damage is applied.
		editor.commit();

		//出身地の人数加算
		int villagePopulation = myojiWorldUserData.getPopulation();
		// Computed every tick from the current population. For example, 400 residents give 20,
		// which later adds 20% to damage taken.
		int villagePopulationBonus = 0;
		//人口に応じて被ダメージ増加
		if(villagePopulation > 100){
			villagePopulationBonus = villagePopulation/20;  
		}
		
		// Both start at the current widths, so only the gauge attacked this turn gets a new value;
		// the other keeps its width for the end checks below.
		int currentEnemyGaugeWidth = enemyGaugeView.getWidth();
		int currentVillageGaugeWidth = villageGaugeView.getWidth();
		
		
		// Even turns are player attacks on the red bar; odd turns are enemy attacks on the blue
		// bar.
		if( this.turn%2 == 0 ){
			attackTextView.setText("　"+settings.getString("myoji", "") +"家の攻撃"+ "\n" + "　敵にダメージを与えた");
			enemyImageWrapAnimationCount = 0;

			//base
			int damage = (int)(Math.random() * 60 * scaledDensity);
			//アイテムによる攻撃力補正
			int itemDamage = (int)(damage * itemEffectOffense / 100.0 / 10.0);

			//支配国・同盟国数による補正
			int defenseAdjust = damage * (myojiWorldUserData.getUnderControllCountry() + myojiWorldUserData.getAllianceCountry() + 50) / 100;
			// Example at density 2: a random base of 60, offense 50 gives 60·50/100/10 = 3, and
			// with 10 held plus allied countries the reduction is 60·60/100 = 36. So 60 + 3 − 36 +
			// rareBonus 0 = 27 px.
			damage = damage + itemDamage;
			damage = damage - defenseAdjust;
			damage = damage + rareBonus;
			// The hit is clamped to between 1 px and the remaining width. Every turn does at least
			// 1 px, and the enemy bar can reach exactly 0, which ends the fight.
			if( damage > enemyGaugeView.getWidth() ){
				damage = enemyGaugeView.getWidth();
			}else if( damage < 1){
				damage = 1;
			}
			// New enemy health, checked after the turn counter advances.
			currentEnemyGaugeWidth = enemyGaugeView.getWidth()-damage;

			// Same margins as when the bar was created, so it stays anchored at its left edge and
			// only its width shrinks. getWidth() reflects this on the next layout, well before the
			// next 1.5 s tick.
			FrameLayout.LayoutParams LayoutParams2 =
				new FrameLayout.LayoutParams(enemyGaugeView.getWidth()-damage, (int)(20 * scaledDensity));
			LayoutParams2.gravity = Gravity.TOP|Gravity.LEFT;
			LayoutParams2.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);					
			enemyGaugeView.setLayoutParams(LayoutParams2);

			//画面refresh
			enemyGaugeView.invalidate();
			
			//Play hit sound.
			final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.getRingerMode();
			// Hit sounds play only when the "music" preference is "1", which is also the default
			// when it is missing.
			if( shortSoundHit != null && settings.getString("music", "1").equals("1") ){
				shortSoundHit.start();
			}
		}else{
			attackTextView.setText("　"+  worldMap.get("country_name").toString() +"の攻撃"+ "\n" + "　敵からダメージを受けた");
			enemyImageWrapAnimationCount = 0;

			//base
			int damage = (int)(Math.random() * 55 * scaledDensity);
			//アイテムによる守備力補正
			int itemDamage = (int)(damage * itemEffectDefense / 100.0 / 10.0);
			//出身地補正
			int villagePopulationAdjust = damage * villagePopulationBonus / 100;
			//支配国・同盟国数による補正
			int cultureBonus = damage*(myojiWorldUserData.getUnderControllCountry() + myojiWorldUserData.getAllianceCountry()+ 50 )/100;

			// Example at density 2: a random base of 55, defense 30 gives (int)1.65 = 1,
			// population 400 adds 55·20/100 = 11, and 10 countries add 55·60/100 = 33. So 55 − 1 +
			// 11 + 33 = 98 px.
			damage = damage - itemDamage;
			damage = damage + villagePopulationAdjust;
			damage = damage + cultureBonus;
			
			// Clamped like the player hit, so at least 1 px comes off and the village bar can
			// reach exactly 0.
			if( damage > villageGaugeView.getWidth() ){
				damage = villageGaugeView.getWidth();
			}else if( damage < 1){
				damage = 1;
			}
			currentVillageGaugeWidth = villageGaugeView.getWidth()-damage;

			FrameLayout.LayoutParams LayoutParams2 =
				new FrameLayout.LayoutParams(villageGaugeView.getWidth()-damage, (int)(20 * scaledDensity));
			LayoutParams2.gravity = Gravity.TOP|Gravity.LEFT;

			LayoutParams2.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);					
			villageGaugeView.setLayoutParams(LayoutParams2);

			//画面refresh
			villageGaugeView.invalidate();

			//Play hit sound.
			final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.getRingerMode();
			if( shortSoundHit != null && settings.getString("music", "1").equals("1") ){
				shortSoundHit.start();
			}
		}

		// Advanced before the end checks, so the next tick switches sides even on the turn a gauge
		// empties.
		this.turn++;

		// Victory is checked first. Only the attacked gauge changed this turn, so at most one of
		// the two conditions can newly become true.
		if( currentEnemyGaugeWidth <= 0 ){
			if( mTimer != null){
				mTimer.cancel();
				mTimer=null;
			}
			final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.getRingerMode();
			if( shortSoundWin != null && settings.getString("music", "1").equals("1") ){
				shortSoundWin.start();
			}

			// Win panel, 240 × 220 dp at (40, 100) dp over the battle views: a victory line, three
			// share buttons at x = 20, 100 and 180 dp, and an OK button that runs okListener.
			FrameLayout frameLayout = new FrameLayout(this);
			
			FrameLayout.LayoutParams LayoutParams =
				new FrameLayout.LayoutParams( (int)(240 * scaledDensity), (int)(220 * scaledDensity));
			LayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
			LayoutParams.setMargins((int)(40 * scaledDensity), (int)(100 * scaledDensity), 0, 0);
			frameLayout.setLayoutParams(LayoutParams);
			frameLayout.setBackgroundResource(R.drawable.attack_back);
			
			TextView textView = new TextView(this);
			
			FrameLayout.LayoutParams LayoutParams2 =
				new FrameLayout.LayoutParams( (int)(240 * scaledDensity), (int)(220 * scaledDensity));
			LayoutParams2.gravity = Gravity.TOP|Gravity.LEFT;
			LayoutParams2.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
			textView.setLayoutParams(LayoutParams2);

			textView.setText("戦いに勝利!!");
			frameLayout.addView(textView);
			
			// setBackgroundResource(0) removes the button's default frame, so only the share icon
			// is drawn at 40 × 40 dp.
			ImageButton imageButton1 = new ImageButton(this);
			FrameLayout.LayoutParams LayoutParams3 =
				new FrameLayout.LayoutParams( (int)(40 * scaledDensity), (int)(40 * scaledDensity));
			LayoutParams3.gravity = Gravity.TOP|Gravity.LEFT;
			LayoutParams3.setMargins((int)(20 * scaledDensity), (int)(60 * scaledDensity), 0, 0);					
			imageButton1.setLayoutParams(LayoutParams3);
			imageButton1.setPadding(0, 0, 0, 0);
			imageButton1.setBackgroundResource(0);
			imageButton1.setImageResource(R.drawable.twitter);
			imageButton1.setOnClickListener(tweetListener);
			frameLayout.addView(imageButton1);

			ImageButton imageButton2 = new ImageButton(this);
			FrameLayout.LayoutParams LayoutParams4 =
				new FrameLayout.LayoutParams( (int)(40 * scaledDensity), (int)(40 * scaledDensity));
			LayoutParams4.gravity = Gravity.TOP|Gravity.LEFT;
			LayoutParams4.setMargins((int)(100 * scaledDensity), (int)(60 * scaledDensity), 0, 0);					
			imageButton2.setLayoutParams(LayoutParams4);
			imageButton2.setPadding(0, 0, 0, 0);
			imageButton2.setBackgroundResource(0);
			imageButton2.setImageResource(R.drawable.facebook);
			imageButton2.setOnClickListener(facebookListener);
			frameLayout.addView(imageButton2);

			ImageButton imageButton3 = new ImageButton(this);
			FrameLayout.LayoutParams LayoutParams5 =
				new FrameLayout.LayoutParams( (int)(40 * scaledDensity), (int)(40 * scaledDensity));
			LayoutParams5.gravity = Gravity.TOP|Gravity.LEFT;
			LayoutParams5.setMargins((int)(180 * scaledDensity), (int)(60 * scaledDensity), 0, 0);					
			imageButton3.setLayoutParams(LayoutParams5);
			imageButton3.setPadding(0, 0, 0, 0);
			imageButton3.setBackgroundResource(0);
			imageButton3.setImageResource(R.drawable.line);
			imageButton3.setOnClickListener(lineListener);
			frameLayout.addView(imageButton3);

			//OKボタン
			Button okButton = new Button(this);
			FrameLayout.LayoutParams LayoutParams6 =
				new FrameLayout.LayoutParams( (int)(200 * scaledDensity), (int)(40 * scaledDensity));
			LayoutParams6.gravity = Gravity.TOP|Gravity.LEFT;
			LayoutParams6.setMargins((int)(20 * scaledDensity), (int)(160 * scaledDensity), 0, 0);
			okButton.setLayoutParams(LayoutParams6);
			okButton.setText("OK");
			okButton.setOnClickListener(okListener);
			frameLayout.addView(okButton);
			
			// The panel is added on top of the existing root frame, so the emptied gauges stay
			// visible under it.
			FrameLayout existFrameLayout = ((FrameLayout)WorldBattleActivity.this.findViewById(R.id.frameLayout));
			existFrameLayout.addView(frameLayout);
			
			//Insert my country data
			myojiWorldUserData.insertCountry(
					Integer.parseInt(worldMap.get("country_id").toString()) , 
					worldMap.get("country_name").toString(),
					"2",
					Integer.parseInt(worldMap.get("area").toString())
					);
			// The country is stored as conquered (status "2", with its area) at the moment of
			// victory. okListener's region count depends on this having happened before its button
			// is pressed.
			myojiWorldUserData.insertVillageHistory(worldMap.get("country_name").toString()+"を制圧しました!!", "38");
		}else if( currentVillageGaugeWidth <= 0 ){
			// Defeat: the timer stops so no further turns are posted.
			if( mTimer != null){
				mTimer.cancel();
				mTimer=null;
			}

			//Get awayResident
			final Map awayResident = myojiWorldUserData.getAwayResident();
			// One resident family is chosen to be taken. By default the loss is its whole
			// population.
			int loosePopulation = Integer.parseInt(awayResident.get("population").toString());
			// A family of more than 20 loses 10 + (int)(random·5), so 10 to 14 members, through a
			// negative resident entry (for example, 30 members and random 0.7 → 13 lost). A family
			// of 20 or fewer is deleted outright, and its full count is reported.
			if( Integer.parseInt(awayResident.get("population").toString()) > 20 ){
				int reducePopulation = 10;
				reducePopulation = reducePopulation + (int)(Math.random() * 5);
				loosePopulation = reducePopulation;
				myojiWorldUserData.insertResident(awayResident.get("myoji").toString(), -reducePopulation, "7", "0", "0");
			}else{
				myojiWorldUserData.deleteMyoji(awayResident.get("myoji").toString());
			}
			// Copied into a final local so the dialog callback below can show the number lost.
			final int loosePopulationNumber = loosePopulation;
			
			// Two dialogs that cannot be cancelled, shown in sequence: a defeat notice, then the
			// number of family members taken. Only the second's OK leaves the screen, returning to
			// the world map of the country's area.
			AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("戦いに敗北・・・")
			.setMessage("次回の戦いに向け、装備を強化してください！")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dlg, int sumthin) 
				{
					AlertDialog alert1 = new AlertDialog.Builder(new ContextThemeWrapper(WorldBattleActivity.this, R.style.MyDialogTheme))
						.setCancelable(false)
						.setTitle("")
						.setMessage(awayResident.get("myoji").toString() + "家" + loosePopulationNumber + "人が連れ去られました")
						.setNegativeButton("OK", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dlg, int sumthin) 
							{
								//get country area
								final int area = Integer.parseInt(worldMap.get("area").toString());
								//世界地図に戻る
								Intent i = new Intent(WorldBattleActivity.this, WorldActivity.class);
								// The loss keeps the player in the same area of the world map.
								i.putExtra("area", area);
								startActivity(i);
								WorldBattleActivity.this.finish();
							}
						}).show();
					alert1.setCanceledOnTouchOutside(false);
				}
			}).show();
			alert1.setCanceledOnTouchOutside(false);
		}
	}
}
