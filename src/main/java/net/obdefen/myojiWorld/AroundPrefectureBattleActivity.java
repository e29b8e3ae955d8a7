/*
 * Runs a governor election against a neighbouring prefecture as two growing gauges, then records
 * the result and moves to the next screen. onCreate reads the chosen prefecture map from the
 * launching intent or the saved state, opens the two data helpers, and shows the equipped election
 * items and the power rate. The start button's listener builds the gauges and labels, then starts
 * a Timer whose task posts battle() to the main thread every 1.5 s. battle() alternates player and
 * enemy turns by the parity of turn and widens one fill gauge per tick. When a fill reaches the
 * back gauge's width, battle() stops the timer; a win writes the prefecture, history, reward item
 * and office rank, and a loss shows a dialog that returns to the prefecture list.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.view.View.OnClickListener;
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

public class AroundPrefectureBattleActivity extends TemplateActivity {

	/** カスタムDB */
	MyojiWorldData myojiWorldData;
	/**
	 * Both helpers come from getInstance in onCreate. battle() and the listeners ask the user-data
	 * helper for control and alliance counts, population, equipped items and history writes, and
	 * ask the master-data helper only for item lookups by id.
	 */
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldDataDb;
	SQLiteDatabase myojiWorldUserDataDb;

	//選択する周辺都道府県情報
	Map aroundPrefectureMap;

	//バトル関連
	int turn;//ターン数
	/**
	 * Its laid-out width is the goal of the battle: battle() reads it as the cap that both fill
	 * gauges may reach, and reaching it decides the winner.
	 */
	View enemyGaugeBackView;//敵ゲージ背景View
	/**
	 * Created with width 0 by the start listener. battle() treats its current width as the enemy's
	 * score and gives it new, wider layout params on each enemy turn.
	 */
	View enemyGaugeView;//敵ゲージView
	/**
	 * Player's counterpart of enemyGaugeView: starts at width 0, grows on even turns, and its
	 * width is the player's score that the win test compares with the cap.
	 */
	View villageGaugeView;//味方ゲージView
	/**
	 * Created by the start listener and kept in a field because battle() rewrites its text on
	 * every tick to say whose speech just ran.
	 */
	TextView attackTextView;//対決内容TextView
	int attackLabelAnimationCount;//対決内容ラベルアニメーションカウント
	int enemyImageWrapAnimationCount;//敵画像ラッピングアニメーションカウント
	/**
	 * Sum of the equipped-item and building election values, fixed in onCreate. battle() uses it
	 * to add half its value in percent to the player's gain and to take its full value in percent
	 * off the enemy's gain.
	 */
	double itemEffectElection;//アイテム効果ポイント

	/**
	 * Display density from the display metrics, set in onCreate and used to turn every dp size and
	 * margin here into pixels; at density 2.0 a 200 dp gauge is 400 px wide.
	 */
	float scaledDensity;//描画スケール密度

	/**
	 * Created in onCreate and started on every tick when the music preference is "1". It is
	 * released in onDestroy. The null checks cover the case where creating it failed.
	 */
	MediaPlayer shortSoundHit;//戦闘瞬間効果音

	/**
	 * Played once when the player's gauge fills, under the same music-preference rule as the hit
	 * sound. It is released in onDestroy.
	 */
	MediaPlayer shortSoundWin;//勝利効果音

	/** タイマー戦闘 */
	MyTimerTask timerTask = null;
	/**
	 * Non-null only while a battle runs. Both battle() and onDestroy cancel it and set it back to
	 * null, so whichever comes later skips the cancel.
	 */
	Timer mTimer = null;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it from
	 * the timer thread run on the thread where views may be changed.
	 */
	Handler mHandler = new Handler();

	//タイマータスククラス
	class MyTimerTask extends java.util.TimerTask{

		@Override
		public void run() {
			// The Timer thread must not touch views, so each tick only posts battle() to the
			// main-thread handler. If a battle() call runs long, later posts wait in the queue
			// behind it.
			mHandler.post( new Runnable() {
				public void run() {
					battle();
				}
			});
		}
	}

	/**
	 * 作成時コールメソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.around_prefecture_battle);


		// When extras are present and hold the map, or when the map comes from saved state, this
		// stays false and onCreate goes on to use the map.
		boolean flgFinish = false;
		// The map is read from the extras on a fresh start and from the saved state when the
		// screen is recreated. Extras without aroundPrefectureMap send the user back to the
		// prefecture list.
		if(savedInstanceState == null || savedInstanceState.isEmpty()){
			//起動時データ取得一回目
			if(getIntent().getExtras() != null){
				if(getIntent().getExtras().get("aroundPrefectureMap")!=null){
					//選択する周辺都道府県情報
					aroundPrefectureMap = (Map)getIntent().getExtras().getSerializable("aroundPrefectureMap");
				}else{
					flgFinish = true;
				}
			}
		}else{
			// Pairs with onSaveInstanceState, which stores the map under the same key, so a
			// recreated screen keeps the same opponent.
			aroundPrefectureMap = (Map)savedInstanceState.getSerializable("aroundPrefectureMap");
		}

		// Returning right after finish() stops the rest of onCreate, which would otherwise read
		// prefecture_name from the map this path never set.
		if(flgFinish){
			// No area extra is passed on this path, unlike the win and loss exits, which send the
			// area from the map.
			Intent intent = new Intent(AroundPrefectureBattleActivity.this, AroundPrefectureActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		//カスタムDBを取得
		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		// Both databases are opened readable here before anything below queries the helpers for
		// items, population and counts.
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

		// 効果音リソースを準備
		try{

			// getIdentifier finds the raw sound resources by name at run time. If anything here
			// throws, the error is only printed, and any player not yet created stays null, which
			// the null checks in battle() and onDestroy handle.
			shortSoundHit = MediaPlayer.create(getApplicationContext(),
					getResources().getIdentifier("kendo_girls05", "raw", getPackageName()));
			shortSoundWin = MediaPlayer.create(getApplicationContext(),
					getResources().getIdentifier("banzai", "raw", getPackageName()));
		}catch(Exception e){
			e.printStackTrace();
		}

		//ユーザー情報
		SharedPreferences   prefs   =   getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);

		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		// The intro title and the enemy label both take prefecture_name from the map and add fixed
		// suffixes, so the map must hold that key before the screen can show.
		titleTextView.setText(aroundPrefectureMap.get("prefecture_name").toString() + "の知事選を行います");

		TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
		enemyTextView.setText(aroundPrefectureMap.get("prefecture_name").toString() + "知事");

		//味方の情報
		List fitElectionItems = myojiWorldUserData.getFitElectionItems();
		String textEquipment = "";
		// An empty list gives the no-equipment text. Otherwise textEquipment stays empty and the
		// equipment is shown only as icons in the four image slots.
		if(fitElectionItems.size() == 0){
			textEquipment = "装備なし";
		}else{
			int itemCount = 0;
			for(int i=0;i<fitElectionItems.size();i++){
				// Only the first four equipped items get icons, one per itemImageView slot. Later
				// items are skipped here but still appear in the list that itemListener shows.
				if(i < 4){
					final Map item = (Map)fitElectionItems.get(i);
					try{
						String folderName = "";
						// Kinds 2 and 3 share the item/2/ folder. A kind outside 1 to 6 leaves the
						// prefix empty, so the image name is opened at the top of the assets.
						if(item.get("item_kind").toString().equals("1")){
							folderName = "item/1/";
						}else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
							folderName = "item/2/";
						}else if(item.get("item_kind").toString().equals("4")){
							folderName = "item/4/";
						}else if(item.get("item_kind").toString().equals("5")){
							folderName = "item/5/";
						}else if(item.get("item_kind").toString().equals("6")){
							folderName = "item/6/";
						}
						// Each icon is decoded from the asset stream and set in the slot that
						// matches its list index. Index 0 goes to itemImageView1 and index 3 to
						// itemImageView4.
						InputStream items = getResources().getAssets().open(folderName + item.get("item_image").toString());
						Bitmap bitmapItems = BitmapFactory.decodeStream(items);
						SoftReference<Bitmap> mapImageItems = new SoftReference<Bitmap>(bitmapItems);
						FrameLayout.LayoutParams layoutParamsItem = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(30 * scaledDensity));
						layoutParamsItem.gravity = Gravity.TOP | Gravity.LEFT;
						layoutParamsItem.setMargins((int)((125 + 30 * itemCount) * scaledDensity),(int)(15 * scaledDensity),0,0);
						items.close();
						if(i == 0){
							ImageView itemView1 = (ImageView) findViewById(R.id.itemImageView1);
							itemView1.setImageBitmap(mapImageItems.get());
						}else if(i == 1){
							ImageView itemView2 = (ImageView) findViewById(R.id.itemImageView2);
							itemView2.setImageBitmap(mapImageItems.get());
						}else if(i == 2){
							ImageView itemView3 = (ImageView) findViewById(R.id.itemImageView3);
							itemView3.setImageBitmap(mapImageItems.get());
						}else if(i == 3){
							ImageView itemView4 = (ImageView) findViewById(R.id.itemImageView4);
							itemView4.setImageBitmap(mapImageItems.get());
						}
					}catch(Exception e){
						// A missing asset or a missing map value only prints the error and leaves
						// that slot without an image. The loop then moves on to the next item.
						e.printStackTrace();
					}
					itemCount++;
				}
			}
		}

		TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
		// The player's line shows the stored family name, a fixed label and the equipment text.
		// With no family name saved, the preference default is used.
		villageTextView.setText(prefs.getString("myoji","") + "家の情報" + ":" + textEquipment);
		turn = 0;

		//敵の情報
		ImageView enemyImageView = (ImageView) findViewById(R.id.enemyImageView);
		// Sex "0", which is also the default when nothing is stored, picks the man portrait. Any
		// other value picks the woman portrait.
		if(prefs.getString("sex","0").equals("0")){
			enemyImageView.setImageResource(R.drawable.around_prefecture_battle_back1_man);
		}else{
			enemyImageView.setImageResource(R.drawable.around_prefecture_battle_back1_woman);
		}

		//Double型の要素を取得
		itemEffectElection = myojiWorldUserData.getFitEffectElection() + myojiWorldUserData.getBuildingElection();

		//人口によるボーナス
		final int population = myojiWorldUserData.getPopulation();
		double populationBonus = 0;
		if(population > 100){
			populationBonus = population / 20;
		}
		TextView powerRateTextView = (TextView)findViewById(R.id.powerRateTextView);
		// The rate shown is the item effect divided by 5 and rounded up. An effect of 23 gives
		// ceil(4.6) and shows "x 5"; an effect of 0 shows "x 0".
		powerRateTextView.setText("x " + Integer.toString((int)Math.ceil(itemEffectElection / 5)));

		//描画スケール密度を取得
		Resources resources = this.getResources();
		// Standard density, 1.0 at 160 dpi. Margins and sizes here multiply dp values by it and
		// truncate to int.
		scaledDensity = resources.getDisplayMetrics().density;

		//マナーモード判定
		int ringerMode = 2;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ringerMode = am.getRingerMode();

		Button startButton = (Button) findViewById(R.id.startButton);
		// The start button begins the battle. Tapping the player's info line opens the dialog
		// listing the equipped items.
		startButton.setOnClickListener(startListener);

		villageTextView.setOnClickListener(itemListener);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Starts the battle music on each resume. onPause asks the same manager to stop, so the
		// music plays only while the screen is in the foreground.
		BgmManager manager = BgmManager.getInstance(AroundPrefectureBattleActivity.this);
		manager.playSound(R.raw.rock_start);
	}

	@Override
	protected void onPause(){
		super.onPause();
		BgmManager manager = BgmManager.getInstance(AroundPrefectureBattleActivity.this);
		manager.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	/**
	 *
	 *アクティビティを終了におけるメソッド<br></br>
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // A battle left running stops here, with any tick already posted, so battle() does not
	    // run after the screen is gone.
	    if(mTimer != null){
	        mTimer.cancel();
	        mTimer = null;
	        mHandler.removeCallbacksAndMessages(null);
	    }
	    // Each player is released once here. Nothing starts them afterwards, because a pending
	    // battle() tick was removed just above.
	    if(shortSoundHit != null){
	        shortSoundHit.release();
	    }
	    if(shortSoundWin != null){
	        shortSoundWin.release();
	    }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The map arrived through getSerializable, so the cast holds. onCreate reads this key back
	    // when the screen is recreated.
	    outState.putSerializable("aroundPrefectureMap", (Serializable)aroundPrefectureMap);
	}

	/**
	 * アクティビティがユーザから見えるようになるときに呼び出されます。
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * アクティビティがユーザから見えなくなったときに呼び出されます。
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Left empty so the back key does nothing on this screen. The screen is left only through the
	 * win OK flow, the loss dialog, or the redirect in onCreate.
	 */
	@Override
	public void onBackPressed(){

	}

	/**
	 * バトルリスナークラス
	 */
	View.OnClickListener startListener = new View.OnClickListener() {
		// Runs once per battle, because the start button hides itself below; the gauges, labels
		// and timer are therefore created a single time.
		public void onClick(View v) {
			//ユーザー情報
			final SharedPreferences   prefs   =   getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);

			//敵の情報画像をバトル用にする
			ImageView enemyImageView = (ImageView) findViewById(R.id.enemyImageView);
			// Swaps the intro portrait for the battle background and hides the intro title, the
			// enemy label, the village panel and the start button.
			enemyImageView.setImageResource(R.drawable.around_prefecture_battle_back2);
			FrameLayout fl = (FrameLayout) findViewById(R.id.frameLayout);

			TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
			titleTextView.setVisibility(View.INVISIBLE);

			TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
			enemyTextView.setVisibility(View.INVISIBLE);

			FrameLayout villageFrameLayout = (FrameLayout)findViewById(R.id.villageFrameLayout);
			villageFrameLayout.setVisibility(View.INVISIBLE);

			Button startButton = (Button)findViewById(R.id.startButton);
			startButton.setVisibility(View.INVISIBLE);

			//敵パラメータゲージバックビューを生成
			enemyGaugeBackView = new View(AroundPrefectureBattleActivity.this);
			enemyGaugeBackView.setBackgroundResource(R.drawable.gauge_back);
			// Back gauges are 200 x 22 dp at left 59 dp, one near the top and one near the bottom.
			// The fills are 20 dp tall at 60 dp, so each fill sits 1 dp inside its back. The backs
			// are added first so the fills draw over them.
			FrameLayout.LayoutParams layoutParamsEnemyGaugeBack = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(22 * scaledDensity));
			layoutParamsEnemyGaugeBack.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsEnemyGaugeBack.setMargins((int)(59 * scaledDensity),(int)(59 * scaledDensity),0,0);
			enemyGaugeBackView.setLayoutParams(layoutParamsEnemyGaugeBack);
			fl.addView(enemyGaugeBackView);

			//味方パラメータゲージバックビューを生成
			View villageGaugeBackView = new View(AroundPrefectureBattleActivity.this);
			villageGaugeBackView.setBackgroundResource(R.drawable.gauge_back);
			FrameLayout.LayoutParams layoutParamsVillageGaugeBack = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(22 * scaledDensity));
			layoutParamsVillageGaugeBack.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsVillageGaugeBack.setMargins((int)(59 * scaledDensity),(int)(399 * scaledDensity),0,0);
			villageGaugeBackView.setLayoutParams(layoutParamsVillageGaugeBack);
			fl.addView(villageGaugeBackView);

			//敵パラメータゲージビューを生成
			enemyGaugeView = new View(AroundPrefectureBattleActivity.this);
			enemyGaugeView.setBackgroundColor(Color.RED);
			// The fill starts at 0 px. Its width is the enemy's score, which battle() raises each
			// enemy turn.
			FrameLayout.LayoutParams layoutParamsEnemyGaugeView = new FrameLayout.LayoutParams((int)(0 * scaledDensity), (int)(20 * scaledDensity));
			layoutParamsEnemyGaugeView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsEnemyGaugeView.setMargins((int)(60 * scaledDensity),(int)(60 * scaledDensity),0,0);
			enemyGaugeView.setLayoutParams(layoutParamsEnemyGaugeView);

			//味方パラメータゲージビューを生成
			villageGaugeView = new View(AroundPrefectureBattleActivity.this);
			villageGaugeView.setBackgroundColor(Color.BLUE);
			FrameLayout.LayoutParams layoutParamsVillageGaugeView = new FrameLayout.LayoutParams((int)(0 * scaledDensity), (int)(20 * scaledDensity));
			layoutParamsVillageGaugeView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsVillageGaugeView.setMargins((int)(60 * scaledDensity),(int)(400 * scaledDensity),0,0);
			villageGaugeView.setLayoutParams(layoutParamsVillageGaugeView);

			// fl にゲージを追加
			fl.addView(enemyGaugeView);
			fl.addView(villageGaugeView);

			//敵タイトルテキストビューを生成
			TextView enemyTitleTextView = new TextView(AroundPrefectureBattleActivity.this);

			// Enemy texts sit near the top, from 20 to 60 dp, and player texts near the bottom,
			// from 360 to 400 dp, in line with the two gauges. Each side has a name line, a vote
			// label, a vote count and the elected label.
			FrameLayout.LayoutParams layoutParamsEnemyTitleTextView= new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
			layoutParamsEnemyTitleTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsEnemyTitleTextView.setMargins((int)(30 * scaledDensity),(int)(20 * scaledDensity),0,0);
			enemyTitleTextView.setLayoutParams(layoutParamsEnemyTitleTextView);
			enemyTitleTextView.setText(aroundPrefectureMap.get("prefecture_name") + "知事");

			//敵タイトルテキストlabelビューを生成
			TextView enemyLabelTextView = new TextView(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsEnemyLabelTextView= new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
			layoutParamsEnemyLabelTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsEnemyLabelTextView.setMargins((int)(60 * scaledDensity),(int)(40 * scaledDensity),0,0);
			enemyLabelTextView.setLayoutParams(layoutParamsEnemyLabelTextView);
			enemyLabelTextView.setText("得票数");

			//得票数パラメータテキストビューを生成
			TextView enemyVoteCountTextView = new TextView(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsEnemyVoteTextView= new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
			layoutParamsEnemyVoteTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsEnemyVoteTextView.setMargins((int)(30 * scaledDensity),(int)(60 * scaledDensity),0,0);
			enemyVoteCountTextView.setLayoutParams(layoutParamsEnemyVoteTextView);
			enemyVoteCountTextView.setText("0票");

			//当選パラメータテキストビューを生成
			TextView eleCountTextView = new TextView(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsEleTextView= new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
			layoutParamsEleTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsEleTextView.setMargins((int)(270 * scaledDensity),(int)(60 * scaledDensity),0,0);
			eleCountTextView.setLayoutParams(layoutParamsEleTextView);
			eleCountTextView.setText("当選");

			//味方タイトルテキストビューを生成
			TextView villageTitleTextView = new TextView(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsTitleTextView= new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
			layoutParamsTitleTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsTitleTextView.setMargins((int)(30 * scaledDensity),(int)(360 * scaledDensity),0,0);
			villageTitleTextView.setLayoutParams(layoutParamsTitleTextView);
			villageTitleTextView.setText(prefs.getString("myoji","") + "家");

			//味方タイトルテキストlabelビューを生成
			TextView villageLabelTextView = new TextView(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsLabelTextView= new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
			layoutParamsLabelTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsLabelTextView.setMargins((int)(60 * scaledDensity),(int)(380 * scaledDensity),0,0);
			villageLabelTextView.setLayoutParams(layoutParamsLabelTextView);
			villageLabelTextView.setText("得票数");

			//得票数パラメータテキストビューを生成
			TextView villageVoteCountTextView = new TextView(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsVoteTextView= new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
			layoutParamsVoteTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsVoteTextView.setMargins((int)(30 * scaledDensity),(int)(400 * scaledDensity),0,0);
			villageVoteCountTextView.setLayoutParams(layoutParamsVoteTextView);
			villageVoteCountTextView.setText("0票");

			//当選パラメータテキストビューを生成
			TextView villageEleCountTextView = new TextView(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsVoteEleTextView= new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
			layoutParamsVoteEleTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsVoteEleTextView.setMargins((int)(270 * scaledDensity),(int)(400 * scaledDensity),0,0);
			villageEleCountTextView.setLayoutParams(layoutParamsVoteEleTextView);
			villageEleCountTextView.setText("当選");

			fl.addView(enemyTitleTextView);
			fl.addView(enemyLabelTextView);
			fl.addView(enemyVoteCountTextView);
			fl.addView(eleCountTextView);
			fl.addView(villageTitleTextView);
			fl.addView(villageLabelTextView);
			fl.addView(villageVoteCountTextView);
			fl.addView(villageEleCountTextView);

			//攻撃対決内容テキストビュー
			attackTextView = new TextView(AroundPrefectureBattleActivity.this);
			// 240 x 60 dp box at 40,280 dp, between the two gauges, on the attack background.
			FrameLayout.LayoutParams layoutParamsAttackTextView = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(60 * scaledDensity));
			layoutParamsAttackTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsAttackTextView.setMargins((int)(40 * scaledDensity),(int)(280 * scaledDensity),0,0);
			attackTextView.setLayoutParams(layoutParamsAttackTextView);
			attackTextView.setBackgroundResource(R.drawable.attack_back);
			fl.addView(attackTextView);

			//タイマー起動
			timerTask = new MyTimerTask();
			// A daemon timer, so it does not keep the process alive. The first tick comes after 1
			// s, then one every 1.5 s until a side fills its gauge or the screen is destroyed.
			mTimer = new Timer(true);
			// schedule(task, delay, period) uses a fixed delay, so each tick is timed from when
			// the previous one ran and missed ticks are not made up in bursts.
			mTimer.schedule(timerTask,1000, 1500);
		}
	};

	/**
	 * 戦闘
	 */
	void battle(){
		//ユーザー情報
		SharedPreferences   prefs   =   getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);

		//最終戦闘時間を保存する
		SharedPreferences.Editor   editor   =   prefs.edit();
		// Every tick stores the current time as battleTime and commits it at once, on the main
		// thread.
		editor.putLong("battleTime",System.currentTimeMillis());
		editor.commit();

		//人口によるボーナス
		final int population = myojiWorldUserData.getPopulation();
		// Integer bonus for the enemy: 0 up to a population of 100, then population / 20. A
		// population of 500 gives 25, which adds 25% of the roll to each enemy gain.
		int populationBonus = 0;
		if(population > 100){
			populationBonus = population / 20;
		}

		//ゲージ最大幅
		int maxEnemyStatus = enemyGaugeBackView.getWidth();
		// The back gauge's laid-out width is the cap for both fills. The two current fill widths
		// are the scores carried from tick to tick.
		int nowEnemyStatus = enemyGaugeView.getWidth();
		int nowVillageStatus = villageGaugeView.getWidth();

		// Even turns belong to the player and odd turns to the enemy, so the player always moves
		// first on turn 0.
		if(turn%2 == 0){
			attackTextView.setText("　" + prefs.getString("myoji","") + "家の演説\n　得票数を伸ばした");

			//敵画像を戻す
			enemyImageWrapAnimationCount = 0;

			//攻撃力
			int attackPoint = (int)(Math.random()*30*scaledDensity);
			// With fewer than 3 prefectures under control, the player's roll doubles to between 0
			// and 60 dp, while the enemy branch halves its own roll to between 0 and 30 dp.
			if(myojiWorldUserData.getUnderControllAroundPrefecture() < 3){
				//周辺都道府県制圧数が3未満の場合は攻撃力をアップ
				attackPoint = (int)(Math.random()*60*scaledDensity);
			}
			// Gain = roll + half the item effect in percent − (control + alliance + 50)% of the
			// roll. At density 2.0, a roll of 40, effect 20, control 1 and alliance 0: 40 +
			// (int)4.0 − 51×40/100 = 40 + 4 − 20 = 24 px.
			nowVillageStatus = attackPoint + (int)(attackPoint * itemEffectElection / 100 / 2) - (myojiWorldUserData.getUnderControllAroundPrefecture() + myojiWorldUserData.getAllianceAroundPrefecture() + 50) * attackPoint / 100;
			//最大範囲内に収める
			if((villageGaugeView.getWidth() + nowVillageStatus) > maxEnemyStatus){
				nowVillageStatus = maxEnemyStatus - villageGaugeView.getWidth();
			}else if(nowVillageStatus < 1){
				//1未満ならば1にする
				nowVillageStatus = 1;
			}
			// Before this line the gain was clipped so the fill lands exactly on the cap, or
			// raised to 1 if it was below 1, which a high control-plus-alliance count can cause.
			// From here nowVillageStatus holds the new absolute width, which the win test uses.
			nowVillageStatus = villageGaugeView.getWidth() + nowVillageStatus;

			// New layout params replace the old ones with the wider width at the same 60,400 dp
			// position. setLayoutParams requests a relayout, and getWidth() shows the new width on
			// later ticks once layout has run.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(nowVillageStatus , (int)(20 * scaledDensity));
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.setMargins((int)(60 * scaledDensity),(int)(400 * scaledDensity),0,0);
			villageGaugeView.setLayoutParams(layoutParams);
			villageGaugeView.invalidate();

			//マナーモード判定
			int ringerMode = 2;
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			ringerMode = am.getRingerMode();
			// The hit sound plays only when the music preference is "1", which is also the default
			// when unset.
			if(shortSoundHit != null && prefs.getString("music","1").equals("1")){
				shortSoundHit.start();
			}

		}else{
			// The odd-turn text names the opponent from prefecture_name, so the map must still
			// hold that key during the battle.
			attackTextView.setText("　" + aroundPrefectureMap.get("prefecture_name").toString() + "知事の演説\n　得票数を伸ばした");

			//敵画像を戻す
			enemyImageWrapAnimationCount = 0;

			//攻撃力
			int attackPoint = (int)(Math.random()*60*scaledDensity);
			if(myojiWorldUserData.getUnderControllAroundPrefecture() < 3){
				//周辺都道府県制圧数が3未満の場合は相手の攻撃力をダウン
				attackPoint = (int)(Math.random()*30*scaledDensity);
			}
			// Gain = roll − the item effect in percent + populationBonus% + (control + alliance +
			// 50)% of the roll. Roll 40, effect 20, bonus 25, control 1, alliance 0: 40 − 8 + 10 +
			// 20 = 62 px. The percentage terms use integer division.
			nowEnemyStatus = attackPoint - (int)(attackPoint * itemEffectElection / 100) + attackPoint * populationBonus / 100 + (myojiWorldUserData.getUnderControllAroundPrefecture() + myojiWorldUserData.getAllianceAroundPrefecture() + 50) * attackPoint / 100;
			//最大範囲内に収める
			if((enemyGaugeView.getWidth() + nowEnemyStatus) > maxEnemyStatus){
				nowEnemyStatus = maxEnemyStatus - enemyGaugeView.getWidth();
			}else if(nowEnemyStatus < 1){
				//1未満ならば1にする
				nowEnemyStatus = 1;
			}
			// Same clipping as the player's branch; the result becomes the enemy's new absolute
			// width.
			nowEnemyStatus = enemyGaugeView.getWidth() + nowEnemyStatus;

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(nowEnemyStatus , (int)(20 * scaledDensity));
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.setMargins((int)(60 * scaledDensity),(int)(60 * scaledDensity),0,0);
			enemyGaugeView.setLayoutParams(layoutParams);
			enemyGaugeView.invalidate();

			//マナーモード判定
			int ringerMode = 2;
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			ringerMode = am.getRingerMode();
			if(shortSoundHit != null && prefs.getString("music","1").equals("1")){
				shortSoundHit.start();
			}


		}

		// turn advances before the outcome tests. The player is tested first, and only the side
		// that moved this tick can newly reach the cap, since the other width is the value read at
		// the start of the tick.
		turn++;
		// The player wins when the new width is at least the cap. Clipping makes it exactly the
		// cap when the gain would overshoot.
		if(nowVillageStatus>=maxEnemyStatus){
			//勝利
			if(mTimer != null){
				// Cancelling and nulling the timer ends the ticks and lets onDestroy skip its own
				// cancel.
				mTimer.cancel();
				mTimer = null;
			}

			//マナーモード判定
			int ringerMode = 2;
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			ringerMode = am.getRingerMode();
			if(shortSoundWin != null && prefs.getString("music","1").equals("1")){
				shortSoundWin.start();
			}

			//勝利フレームレイアウト
			FrameLayout winFl = new FrameLayout(AroundPrefectureBattleActivity.this);
			// The win panel is 240 x 220 dp at 40,100 dp. It holds the result text, three share
			// buttons and an OK button that leads to okListener.
			FrameLayout.LayoutParams layoutParamsWinFl= new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
			layoutParamsWinFl.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsWinFl.setMargins((int)(40 * scaledDensity),(int)(100 * scaledDensity),0,0);
			winFl.setLayoutParams(layoutParamsWinFl);
			winFl.setBackgroundResource(R.drawable.attack_back);

			//勝利テキストビューを生成
			TextView winTextView = new TextView(AroundPrefectureBattleActivity.this);

			FrameLayout.LayoutParams layoutParamsWinTextView= new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
			layoutParamsWinTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsWinTextView.setMargins((int)(20 * scaledDensity),(int)(10 * scaledDensity),0,0);
			winTextView.setLayoutParams(layoutParamsWinTextView);
			winTextView.setText("選挙に勝利!!");
			winFl.addView(winTextView);

			//Twitterボタン
			ImageButton twitterImageButton = new ImageButton(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsTwitterImageButton = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
			layoutParamsTwitterImageButton.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsTwitterImageButton.setMargins((int)(20 * scaledDensity),(int)(60 * scaledDensity),0,0);
			twitterImageButton.setLayoutParams(layoutParamsTwitterImageButton);
			twitterImageButton.setPadding(0, 0, 0, 0);
			// Resource 0 removes the default button frame so only the icon shows, and zero padding
			// lets the icon fill the 40 dp square.
			twitterImageButton.setBackgroundResource(0);
			twitterImageButton.setImageResource(R.drawable.twitter);
			twitterImageButton.setOnClickListener(tweetListener);
			winFl.addView(twitterImageButton);

			//Facebookボタン
			ImageButton facebookImageButton = new ImageButton(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsFacebookImageButton = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
			layoutParamsFacebookImageButton.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsFacebookImageButton.setMargins((int)(100 * scaledDensity),(int)(60 * scaledDensity),0,0);
			facebookImageButton.setLayoutParams(layoutParamsFacebookImageButton);
			facebookImageButton.setPadding(0, 0, 0, 0);
			facebookImageButton.setBackgroundResource(0);
			facebookImageButton.setImageResource(R.drawable.facebook);
			facebookImageButton.setOnClickListener(facebookListener);
			winFl.addView(facebookImageButton);

			//LINEボタン
			ImageButton lineImageButton = new ImageButton(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsLineImageButton = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
			layoutParamsLineImageButton.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsLineImageButton.setMargins((int)(180 * scaledDensity),(int)(60 * scaledDensity),0,0);
			lineImageButton.setLayoutParams(layoutParamsLineImageButton);
			lineImageButton.setPadding(0, 0, 0, 0);
			lineImageButton.setBackgroundResource(0);
			lineImageButton.setImageResource(R.drawable.line);
			lineImageButton.setOnClickListener(lineListener);
			winFl.addView(lineImageButton);

			//ボタンを生成
			Button button = new Button(AroundPrefectureBattleActivity.this);
			FrameLayout.LayoutParams layoutParamsButton = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(40 * scaledDensity));
			layoutParamsButton.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsButton.setMargins((int)(20 * scaledDensity),(int)(160 * scaledDensity),0,0);
			button.setLayoutParams(layoutParamsButton);
			button.setText("OK");
			button.setOnClickListener(okListener);
			winFl.addView(button);

			// flに勝利フレームを追加
			FrameLayout fl = (FrameLayout) findViewById(R.id.frameLayout);
			// The panel goes on the main frame above the gauges. The writes that follow record the
			// prefecture with status "2" and the map's area, then add the first history entry.
			fl.addView(winFl);

			//周辺都道府県情報を登録する
			myojiWorldUserData.insertAroundPrefecture(Integer.parseInt(aroundPrefectureMap.get("prefecture_id").toString()), aroundPrefectureMap.get("prefecture_name").toString(), "2", Integer.parseInt(aroundPrefectureMap.get("area").toString()));

			//街の歴史を登録
			myojiWorldUserData.insertVillageHistory(aroundPrefectureMap.get("prefecture_name").toString() + "の知事になりました!!","21");

			//知事報酬アイテムを取得する
			Map item = myojiWorldData.getItem(282 + Integer.parseInt(aroundPrefectureMap.get("prefecture_id").toString()));
			//アイテムを登録する
			myojiWorldUserData.insertItem(item);

			//ダイアログの作成
			final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundPrefectureBattleActivity.this, R.style.MyDialogTheme));
			// The reward item has id 282 plus prefecture_id, so prefecture_id 13 gives 295, and it
			// was stored before this dialog. prefecture_id and area must hold integer text or
			// parseInt throws. The layout must provide titleTextView, messageTextView, imageView
			// and okButton.
			dialog.setContentView(R.layout.result_dialog);

			//Dialogタイトルを設定
			dialog.setTitle(aroundPrefectureMap.get("prefecture_name").toString() + "知事選");

			//ダイアログタイトルを設定
			TextView dialogTitleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
			dialogTitleTextView.setText("選挙に勝利");

			//ダイアログMessageを設定
			TextView dialogMessageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
			dialogMessageTextView.setText("おめでとうございます。" + item.get("item_name").toString() + "を手に入れました！");

			//画像描画
			try{
				// Same folder mapping as the icons in onCreate. Any failure while loading is
				// swallowed, and the dialog then shows no picture.
				String folderName = "";
				if(item.get("item_kind").toString().equals("1")){
					folderName = "item/1/";
				}else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
					folderName = "item/2/";
				}else if(item.get("item_kind").toString().equals("4")){
					folderName = "item/4/";
				}else if(item.get("item_kind").toString().equals("5")){
					folderName = "item/5/";
				}else if(item.get("item_kind").toString().equals("6")){
					folderName = "item/6/";
				}
				InputStream items = getResources().getAssets().open(folderName + item.get("item_image").toString());
				Bitmap bitmapItems = BitmapFactory.decodeStream(items);
				SoftReference<Bitmap> mapImageItems = new SoftReference<Bitmap>(bitmapItems);

				ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
				imageView.setImageBitmap(mapImageItems.get());

				items.close();
			}catch(Exception e){
			}

			// This OK only closes the dialog. The win panel's own OK button underneath decides
			// where to go next.
			dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// show() returns at once, so the second history entry and the office-rank write below
			// run while the dialog is on screen.
			dialog.show();

			//街の歴史を登録
			myojiWorldUserData.insertVillageHistory(item.get("item_name").toString() + "を手に入れました！","37");

			//役所ランクを登録
			String officeTitle = aroundPrefectureMap.get("prefecture_name") + "知事";
			// Office rank history gets the prefecture name with the governor suffix, the
			// prefecture id and the value 7.
			myojiWorldUserData.insertOfficeRankHistory(officeTitle, aroundPrefectureMap.get("prefecture_id").toString(), 7);

		}else if(nowEnemyStatus>=maxEnemyStatus){
			//敗北....
			if(mTimer != null){
				// Stopping the timer first means no later tick can reach the player's win branch
				// while the loss dialog is open.
				mTimer.cancel();
				mTimer = null;
			}

			// Not cancelable and not closable by an outside touch, so OK is the only way out. It
			// reopens the prefecture list for the same area.
			new AlertDialog.Builder(new ContextThemeWrapper(AroundPrefectureBattleActivity.this, R.style.MyDialogTheme))
					.setCancelable(false)
					.setTitle("選挙に敗北・・・")
					.setMessage("次回の戦いに向け、選挙アイテムの装備を強化してください！")
					.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							Intent intent = new Intent(AroundPrefectureBattleActivity.this, AroundPrefectureActivity.class);
							// The area goes back as an int extra, parsed from the map's text
							// value.
							intent.putExtra("area", Integer.parseInt(aroundPrefectureMap.get("area").toString()));
							startActivity(intent);
							finish();
						}
					}).show().setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * 勝利後OKボタンリスナークラス
	 */
	View.OnClickListener okListener = new View.OnClickListener() {
		// Runs from the win panel's OK button. It picks one of three exits from the current
		// control and alliance counts.
		public void onClick(View v) {

			//ユーザー情報
			SharedPreferences   prefs   =   getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);

			SharedPreferences.Editor   editor   =   prefs.edit();

			final int underControllAroundPrefecture = myojiWorldUserData.getUnderControllAroundPrefecture();

			// Sum of controlled and allied prefectures. It is tested before the control count
			// alone.
			int nowPrefecture = underControllAroundPrefecture + myojiWorldUserData.getAllianceAroundPrefecture();

			//全都道府県を制圧・同盟した場合は日本統一画面へ
			if(nowPrefecture == 46){
				// A total of exactly 46 goes to UnityJapanActivity and skips the bonus check, even
				// when the control count is a multiple of 5.
				Intent intent = new Intent(AroundPrefectureBattleActivity.this, UnityJapanActivity.class);
				startActivity(intent);
				finish();
				return;
			}else if(underControllAroundPrefecture % 5 == 0){
				// Control counts that are multiples of 5, such as 5, 10 or 15, grant a bonus item.
				// Its id is 333 plus a random 0 to 9, so 333 through 342.
				int bonusItemId = 333 + (int)(Math.random()*10);
				final Map item = myojiWorldData.getItem(bonusItemId);

				//アイテムを取得する
				myojiWorldUserData.insertItem(item);

				//ダイアログの作成
				final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundPrefectureBattleActivity.this, R.style.MyDialogTheme));
				dialog.setContentView(R.layout.result_dialog);

                dialog.setTitle(null);

				//ダイアログの外をタッチしても閉じられないようにする
				dialog.setCancelable(false);
				// Unlike the win dialog, this one closes neither on back nor on an outside touch,
				// so its OK button, which leaves the screen, is the only way on.
				dialog.setCanceledOnTouchOutside(false);

				//ダイアログタイトルを設定
				TextView dialogTitleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
				dialogTitleTextView.setText(underControllAroundPrefecture + "県制覇！");

				//ダイアログMessageを設定
				TextView dialogMessageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
				dialogMessageTextView.setText("おめでとうございます。" + item.get("item_name").toString() + "を手に入れました！");

				//画像描画
				try{
					String folderName = "";
					if(item.get("item_kind").toString().equals("1")){
						folderName = "item/1/";
					}else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
						folderName = "item/2/";
					}else if(item.get("item_kind").toString().equals("4")){
						folderName = "item/4/";
					}else if(item.get("item_kind").toString().equals("5")){
						folderName = "item/5/";
					}else if(item.get("item_kind").toString().equals("6")){
						folderName = "item/6/";
					}
					InputStream items = getResources().getAssets().open(folderName + item.get("item_image").toString());
					Bitmap bitmapItems = BitmapFactory.decodeStream(items);
					SoftReference<Bitmap> mapImageItems = new SoftReference<Bitmap>(bitmapItems);

					ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
					imageView.setImageBitmap(mapImageItems.get());

					items.close();
				}catch(Exception e){
				}

				// Here OK leaves for the prefecture list with the area instead of only closing the
				// dialog.
				dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent intent = new Intent(AroundPrefectureBattleActivity.this, AroundPrefectureActivity.class);
						intent.putExtra("area", Integer.parseInt(aroundPrefectureMap.get("area").toString()));
						startActivity(intent);
						finish();
					}
				});

				// show() does not block, so the history entry and the preference write below run
				// at once.
				dialog.show();

				//街の歴史を登録
				myojiWorldUserData.insertVillageHistory(underControllAroundPrefecture + "県制覇し、" + item.get("item_name").toString() + "を手に入れました！","37");

				// The population limit preference is set to the current population plus 200, so
				// 850 gives 1050, and it is committed at once.
				editor.putInt("prefecturePopulationLimit", myojiWorldUserData.getPopulation() + 200);
				editor.commit();
			}else{
				// Any other count returns straight to the prefecture list for the same area, with
				// no bonus.
				Intent intent = new Intent(AroundPrefectureBattleActivity.this, AroundPrefectureActivity.class);
				intent.putExtra("area", Integer.parseInt(aroundPrefectureMap.get("area").toString()));
				startActivity(intent);
				finish();
			}
		}
	};

	/** ----------------------------
	 * ツイートリスナークラス
	 */
	View.OnClickListener tweetListener = new OnClickListener(){

		public void onClick(View v) {

			//ユーザー情報
			SharedPreferences   prefs   =   getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);

			try {
				// The message joins the prefecture name with fixed text and the store link. It is
				// encoded as UTF-8 before it goes into the intent URL's text parameter.
				String tweet = "【世界村を作ろう】" + aroundPrefectureMap.get("prefecture_name").toString() + "の知事になりました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #世界村";
				Uri uri = Uri.parse("https://twitter.com/intent/tweet?text="
						+ URLEncoder.encode(tweet, "utf-8"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK with MULTIPLE_TASK opens the viewer in its own new task. Any failure,
				// such as no app able to view the URL, is only printed.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	};

	/** ----------------------------
	 * facebookリスナークラス
	 */
	View.OnClickListener facebookListener = new OnClickListener(){
		public void onClick(View v) {
			//ユーザー情報
			SharedPreferences   prefs   =   getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);

			try {
				String fancyString = "【世界村を作ろう】" + aroundPrefectureMap.get("prefecture_name").toString() + "の知事になりました!! " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld " ;

				// The description is URL-encoded here, while the link parameter is already written
				// in encoded form.
				Uri uri = Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
						+ URLEncoder.encode(fancyString, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld"
						+ "&redirect_uri=https://village-game.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

		}
	};


	/** ----------------------------
     * LINEリスナークラス
     */
	View.OnClickListener lineListener = new OnClickListener(){

		public void onClick(View v) {
			//ユーザー情報
			SharedPreferences   prefs   =   getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);

			try {
				PackageManager pm = getPackageManager();
				// getApplicationInfo throws NameNotFoundException when the LINE package is not
				// installed. That sends control to the alert instead of the share intent.
				try {
					//アプリが入っているか確認
					pm.getApplicationInfo("jp.naver.line.android", 0);

					String fancyString = "【世界村を作ろう】" + aroundPrefectureMap.get("prefecture_name").toString() + "の知事になりました!! " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld " ;
					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(fancyString, "utf-8").replace("+", "%20"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);

				} catch (PackageManager.NameNotFoundException e) {

					//アプリが入っていない場合
					new AlertDialog.Builder(new ContextThemeWrapper(AroundPrefectureBattleActivity.this, R.style.MyDialogTheme))
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
					.show().setCanceledOnTouchOutside(false);
				}
			}catch(Exception e){
				// Other failures, such as encoding or activity-start errors, are only printed, and
				// no dialog is shown.
				e.printStackTrace();
			}
		}
	};

	/** ----------------------------
	 * アイテムリスナークラス
	 */
	View.OnClickListener itemListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The equipped list is fetched again on each tap, so the dialog shows the current
			// equipment rather than what onCreate saw.
			final List list = myojiWorldUserData.getFitElectionItems();

			final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundPrefectureBattleActivity.this, R.style.MyDialogTheme));
			// Uses dia_history_dialog, which must provide listView and okButton.
			dialog.setContentView(R.layout.dia_history_dialog);

			//ダイアログタイトルを設定
			dialog.setTitle("装備中アイテム");

			//ListViewにデータを貼り付ける
			ListView listView = (ListView) dialog.findViewById(R.id.listView);
			final LayoutInflater layoutInflater = (LayoutInflater)AroundPrefectureBattleActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);

			BaseAdapter adapter = new BaseAdapter(){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A new row is inflated for every position instead of reusing convertView, and
					// its bitmap is decoded from assets each time the row is drawn.
					final View view = layoutInflater.inflate(R.layout.dia_history_list, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
					TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);

					final Map map = (Map)list.get(position);

					//画像描画
					try{
						String folderName = "";
						// Same folder mapping as elsewhere in this class. A load failure is
						// swallowed and leaves the row without an image.
						if(map.get("item_kind").toString().equals("1")){
							folderName = "item/1/";
						}else if(map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")){
							folderName = "item/2/";
						}else if(map.get("item_kind").toString().equals("4")){
							folderName = "item/4/";
						}else if(map.get("item_kind").toString().equals("5")){
							folderName = "item/5/";
						}else if(map.get("item_kind").toString().equals("6")){
							folderName = "item/6/";
						}
						InputStream items = getResources().getAssets().open(folderName + map.get("item_image").toString());
						Bitmap bitmapItems = BitmapFactory.decodeStream(items);
						SoftReference<Bitmap> mapImageItems = new SoftReference<Bitmap>(bitmapItems);

						imageView.setImageBitmap(mapImageItems.get());

						items.close();
					}catch(Exception e){
					}

					// Counts use the default locale's grouping, so 1234 becomes 1,234 in an
					// English or Japanese locale. item_count must hold integer text or parseInt
					// throws.
					NumberFormat nf = NumberFormat.getNumberInstance();
					nameTextView.setText(map.get("item_name").toString() + " x" + nf.format(Integer.parseInt(map.get("item_count").toString())));
					descriptionTextView.setText(map.get("item_text").toString());

					return view;
				}

				@Override
				public Object getItem(int position) {
					return list.get(position);
				}

				@Override
				public long getItemId(int position) {
					// Positions serve as ids, because the rows carry no id of their own here.
					return position;
				}

				@Override
				public int getCount() {
					return list.size();
				}
			};
			listView.setAdapter(adapter);

			dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();

		}
	};
}
