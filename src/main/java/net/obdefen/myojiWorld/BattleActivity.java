/*
 * Runs a timed, turn-based fight against a thief band. onCreate reads the player's name, the
 * equipped items and the offense and defense bonuses. The start button builds two gauge views and
 * starts a Timer. Each tick is posted to the main-thread Handler, which calls battle(); battle()
 * alternates village and thief attacks that shrink the gauge widths. When a gauge reaches zero,
 * battle() cancels and nulls mTimer, records the result and shows a dialog whose button returns to
 * VillageActivity. A null mTimer is the shared sign that no battle is running, checked by battle()
 * and onDestroy.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;

/**
 * 窃盗団との戦い(村の防衛)。勝てば窃盗団を追い払い、負ければダイヤを盗まれる。
 */
public class BattleActivity extends TemplateActivity{

	MyojiWorldUserData myojiWorldUserData;
	MediaPlayer shortSoundWin;
	MediaPlayer shortSoundHit;

	View enemyGaugeView;
	View villageGaugeView;
	// The gauge widths in px are kept here, so each turn works on the last turn's result.
	int enemyGaugeWidth;
	int villageGaugeWidth;
	TextView attackTextView;
	/**
	 * Filled from the display density, not the scaled one. It converts the dp sizes here to
	 * pixels.
	 */
	float scaledDensity;
	/**
	 * Counts ticks from 0. Even values are village attacks and odd values are thief attacks, so
	 * the village always strikes first.
	 */
	int turn;
	String myoji;
	/**
	 * Both bonuses are percentages applied to each raw hit in battle(). Defense adds the equipment
	 * defense and the building defense.
	 */
	double itemEffectOffense;
	double itemEffectDefense;

	MyTimerTask timerTask = null;
	Timer mTimer = null;
	Handler mHandler = new Handler();

	//バトル開始ボタン
	View.OnClickListener startListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			findViewById(R.id.titleTextView).setVisibility(View.INVISIBLE);
			findViewById(R.id.enemyTextView).setVisibility(View.INVISIBLE);
			findViewById(R.id.villageFrameLayout).setVisibility(View.INVISIBLE);
			findViewById(R.id.startButton).setVisibility(View.INVISIBLE);

			FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
			// Both gauges start at 200 dp in pixels, for example 400 px at density 2. A gauge's
			// width is its remaining strength.
			enemyGaugeWidth = (int)(200 * scaledDensity);
			villageGaugeWidth = (int)(200 * scaledDensity);
			enemyGaugeView = new View(BattleActivity.this);
			enemyGaugeView.setBackgroundColor(Color.RED);
			// Width is given in pixels, while height, left and top are given in dp, so this gauge
			// is 20 dp tall at 60 dp from the left and top.
			frameLayout.addView(enemyGaugeView, layoutParams(enemyGaugeWidth, 20, 60, 60));
			villageGaugeView = new View(BattleActivity.this);
			villageGaugeView.setBackgroundColor(Color.BLUE);
			frameLayout.addView(villageGaugeView, layoutParams(villageGaugeWidth, 20, 60, 400));

			TextView textView = new TextView(BattleActivity.this);
			textView.setText("敵:窃盗団");
			frameLayout.addView(textView, layoutParams((int)(260 * scaledDensity), 20, 30, 30));
			textView = new TextView(BattleActivity.this);
			textView.setText(myoji + "家");
			frameLayout.addView(textView, layoutParams((int)(260 * scaledDensity), 20, 30, 370));

			attackTextView = new TextView(BattleActivity.this);
			attackTextView.setBackgroundResource(R.drawable.attack_back);
			frameLayout.addView(attackTextView, layoutParams((int)(240 * scaledDensity), 60, 40, 280));

			timerTask = new MyTimerTask();
			mTimer = new Timer(true);
			// A daemon timer: the first tick comes after 1 second, then one every 1.5 seconds
			// until it is cancelled.
			mTimer.schedule(timerTask, 1000, 1500);
		}
	};

	// width in px, the rest in dp
	FrameLayout.LayoutParams layoutParams(int width, int height, int left, int top){
		// Width is passed through unchanged because the gauge widths are already tracked in
		// pixels; only the height and margins are multiplied by the density.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, (int)(height * scaledDensity));
		params.gravity = Gravity.TOP|Gravity.LEFT;
		params.setMargins((int)(left * scaledDensity), (int)(top * scaledDensity), 0, 0);
		return params;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.world_battle);

		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());

		// Each sound is checked for null before it plays, so a sound that fails to load only goes
		// silent.
		try{
			shortSoundHit = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("hit01", "raw", getPackageName()));
			shortSoundWin = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("kendo_girls05", "raw", getPackageName()));
		}catch(Exception e){
			e.printStackTrace();
		}

		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		myoji = settings.getString("myoji", "");
		scaledDensity = getResources().getDisplayMetrics().density;

		((TextView)findViewById(R.id.titleTextView)).setText("村に窃盗団が現れました");
		((TextView)findViewById(R.id.enemyTextView)).setText("敵の情報:窃盗団");

		//装備中アイテム(最初の4つ)
		List<Map<String, Object>> fitItemList = myojiWorldUserData.getFitItems();
		int[] imageViewIds = {R.id.itemImageView1, R.id.itemImageView2, R.id.itemImageView3, R.id.itemImageView4};
		// Shows at most four item icons, one per fixed image view, even if more items are
		// equipped.
		for(int j = 0; j < fitItemList.size() && j < 4; j++){
			try{
				// getFitItems holds kinds 2 and 3 only, which share item/2/.
				InputStream ims = getResources().getAssets().open("item/2/" + fitItemList.get(j).get("item_image").toString());
				((ImageView)findViewById(imageViewIds[j])).setImageBitmap(BitmapFactory.decodeStream(ims));
				ims.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		((TextView)findViewById(R.id.villageTextView)).setText(myoji + "家の情報:" + (fitItemList.size() == 0 ? "装備なし" : ""));

		//攻撃力と防御力(装備と見張り台などの建物)
		itemEffectOffense = myojiWorldUserData.getFitEffectOffense();
		itemEffectDefense = myojiWorldUserData.getFitEffectDefense() + myojiWorldUserData.getBuildingDefense();
		((TextView)findViewById(R.id.powerRateTextView)).setText("x " + (int)Math.ceil((itemEffectDefense + itemEffectOffense) / 5));

		Button startButton = (Button)findViewById(R.id.startButton);
		startButton.setText("迎え撃つ");
		startButton.setOnClickListener(startListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BgmManager.getInstance(BattleActivity.this).playSound(R.raw.incandescence);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BgmManager.getInstance(BattleActivity.this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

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
		if(shortSoundHit != null){
			shortSoundHit.release();
		}
		if(shortSoundWin != null){
			shortSoundWin.release();
		}
	}

	@Override
	//バックキー無効化
	public void onBackPressed() {}

	class MyTimerTask extends TimerTask{
		@Override
		public void run() {
			// The TimerTask runs on the timer's own thread. Posting to mHandler, which is created
			// on the main thread with the activity, moves the view changes onto the UI thread.
			mHandler.post(new Runnable(){
				public void run(){
					battle();
				}
			});
		}
	}

	/**
	 * 1ターンの戦い。偶数ターンは村の攻撃、奇数ターンは窃盗団の攻撃。
	 */
	void battle(){
		// A tick already posted when the battle ended does nothing.
		if(mTimer == null){
			return;
		}
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		// The raw hit runs from 0 up to just under 60 dp in pixels; at density 2 that is 0 to 119.
		int damage = (int)(Math.random() * 60 * scaledDensity);
		if(turn % 2 == 0){
			attackTextView.setText("　" + myoji + "家の攻撃\n　窃盗団にダメージを与えた");
			//攻撃力補正
			damage = damage + (int)(damage * itemEffectOffense / 100);
			// The clamp keeps every hit at least 1 px, so the fight always ends. It also never
			// takes the gauge below 0.
			damage = Math.max(1, Math.min(damage, enemyGaugeWidth));
			enemyGaugeWidth = enemyGaugeWidth - damage;
			enemyGaugeView.setLayoutParams(layoutParams(enemyGaugeWidth, 20, 60, 60));
		}else{
			attackTextView.setText("　窃盗団の攻撃\n　村がダメージを受けた");
			//防御力補正(100%以上なら1ずつしか減らない)
			damage = damage - (int)(damage * itemEffectDefense / 100);
			damage = Math.max(1, Math.min(damage, villageGaugeWidth));
			villageGaugeWidth = villageGaugeWidth - damage;
			villageGaugeView.setLayoutParams(layoutParams(villageGaugeWidth, 20, 60, 400));
		}
		// The hit sound plays only while the "music" preference is "1", which is also its default.
		if(shortSoundHit != null && settings.getString("music", "1").equals("1")){
			shortSoundHit.start();
		}
		turn++;

		// Only one gauge changes per tick, so the two end checks can never both be true on the
		// same tick.
		if(enemyGaugeWidth <= 0){
			mTimer.cancel();
			mTimer = null;
			if(shortSoundWin != null && settings.getString("music", "1").equals("1")){
				shortSoundWin.start();
			}
			myojiWorldUserData.insertVillageHistory("窃盗団を追い払いました!!", "2");

			final Dialog resultDialog = new Dialog(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
			resultDialog.setContentView(R.layout.result_dialog);
			resultDialog.setTitle(null);
			// Not cancelable, so the only way out is the OK button, which returns to the village.
			resultDialog.setCancelable(false);
			((TextView)resultDialog.findViewById(R.id.titleTextView)).setText("戦いに勝利!!");
			((TextView)resultDialog.findViewById(R.id.messageTextView)).setText("窃盗団を追い払いました！");
			resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					resultDialog.dismiss();
					backToVillage();
				}
			});
			resultDialog.show();
		}else if(villageGaugeWidth <= 0){
			mTimer.cancel();
			mTimer = null;
			//ダイヤを盗まれる(10〜99、持っている分まで)
			long diaCount = IneCrypt.getInePoints(this);
			// The loss is a random 10 to 99, capped at what the player owns. For example, owning
			// 30 with a roll of 55 loses 30, and owning 0 loses 0.
			long stolen = Math.min(diaCount, 10 + (int)(Math.random() * 90));
			// With nothing stolen, the balance and the diamond log are left alone, but the village
			// history still records a loss of 0.
			if(stolen > 0){
				IneCrypt.setInePoints(this, diaCount - stolen);
				myojiWorldUserData.insertDiaUseHistory("9", "窃盗団", "", "dia1.png", -stolen, diaCount - stolen);
			}
			myojiWorldUserData.insertVillageHistory("窃盗団に" + stolen + "ダイヤを盗まれました", "2");

			new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("戦いに敗北・・・")
				.setMessage("窃盗団に" + stolen + "ダイヤを盗まれました\n次回の戦いに向け、装備を強化してください！")
				.setNegativeButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						backToVillage();
					}
				}).show().setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Opens a new village screen and then finishes this one, so the battle screen is not left in
	 * the back stack.
	 */
	void backToVillage(){
		startActivity(new Intent(BattleActivity.this, VillageActivity.class));
		finish();
	}
}
