/*
 * Shows seven area buttons plus the shared menu buttons. Each area button opens
 * AroundPrefectureActivity with an integer "area" extra from 1 to 7 and then finishes this screen.
 * The menu buttons use listeners from TemplateGameMainActivity, so they navigate the same way as
 * on the other game screens. The only state this screen carries is the area number written into
 * each intent.
 */
package net.obdefen.myojiWorld;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;

public class AroundPrefectureSelectActivity extends TemplateGameMainActivity{
	
	/***
	 * アクティビティが初めて生成された時に呼ばれる
	 ***/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//レイアウトファイルに適用させる
		setContentView(R.layout.around_prefecture_select);
		
		// Each area button has its own listener, and the only difference between the listeners is
		// the area number they send.
		Button area1Button = (Button) findViewById(R.id.area1Button);
		area1Button.setOnClickListener(area1Listener);
		Button area2Button = (Button) findViewById(R.id.area2Button);
		area2Button.setOnClickListener(area2Listener);
		Button area3Button = (Button) findViewById(R.id.area3Button);
		area3Button.setOnClickListener(area3Listener);
		Button area4Button = (Button) findViewById(R.id.area4Button);
		area4Button.setOnClickListener(area4Listener);
		Button area5Button = (Button) findViewById(R.id.area5Button);
		area5Button.setOnClickListener(area5Listener);
		Button area6Button = (Button) findViewById(R.id.area6Button);
		area6Button.setOnClickListener(area6Listener);
		Button area7Button = (Button) findViewById(R.id.area7Button);
		area7Button.setOnClickListener(area7Listener);
		
		
		
		
		/***
		 * ボタンのリスナー設定
		 * テンプレートメインから継承した共通のもの
		 ***/
		ImageButton menuMainImageButton;
		// Only the views are fetched here; what each menu tap does depends on the listeners
		// defined in TemplateGameMainActivity.
		ImageButton menuVillageImageButton;
		ImageButton menuRankingImageButton;
		ImageButton menuChargeImageButton;
		ImageButton menuHowToUseImageButton;
		ImageButton menuBbsImageButton;
		
		//main画面へページ遷移
		menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
		// Returns to the main screen through the shared listener.
		menuMainImageButton.setOnClickListener(menuMainListener);
	
		//村詳細へページ遷移
		menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
		menuVillageImageButton.setOnClickListener(menuVillageListener);
		
		//ランキング画面へページ遷移
		menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
		menuRankingImageButton.setOnClickListener(menuRankingListener);
		
		//パッケージ購入画面へページ遷移
		menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);
		
		//遊び方画面へページ遷移
		menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
		
		//掲示板画面へページ遷移
		menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
		menuBbsImageButton.setOnClickListener(menuBbsListener);
		
	}//onCreate() END!
	
	
	/***
	 * アクティビティが表示された時に呼ばれる
	 ***/
	public void onStart() {
		super.onStart();
	}

	/***
	 * アクティビティが非表示になった時に呼ばれる
	 ***/
	public void onStop() {
		super.onStop();
	}

	
	
	/***
	 * エリア選択ボタン　リスナー
	 ***/
	OnClickListener area1Listener = new OnClickListener(){
		// The activity finishes right after starting the list, so this chooser is not left
		// underneath it.
		public void onClick(View v) {
			//Intentのインスタンスを生成
			Intent intent = new Intent(AroundPrefectureSelectActivity.this, AroundPrefectureActivity.class);
			// The area number is the only data passed. It uses the key "area", the same key
			// AroundPrefectureAllianceActivity writes when it returns to the list.
			intent.putExtra("area", 1);
			//AroundPrefectureActivityのStart
			AroundPrefectureSelectActivity.this.startActivity(intent);
			AroundPrefectureSelectActivity.this.finish();
		}
	};
	
	/**
	 * Same as area1Listener, but it sends area 2.
	 */
	OnClickListener area2Listener = new OnClickListener(){
		public void onClick(View v) {
			//Intentのインスタンスを生成
			Intent intent = new Intent(AroundPrefectureSelectActivity.this, AroundPrefectureActivity.class);
			intent.putExtra("area", 2);
			//AroundPrefectureActivityのStart
			AroundPrefectureSelectActivity.this.startActivity(intent);
			AroundPrefectureSelectActivity.this.finish();
		}
	};
	
	/**
	 * Same as area1Listener, but it sends area 3.
	 */
	OnClickListener area3Listener = new OnClickListener(){
		public void onClick(View v) {
			//Intentのインスタンスを生成
			Intent intent = new Intent(AroundPrefectureSelectActivity.this, AroundPrefectureActivity.class);
			intent.putExtra("area", 3);
			//AroundPrefectureActivityのStart
			AroundPrefectureSelectActivity.this.startActivity(intent);
			AroundPrefectureSelectActivity.this.finish();
		}
	};
	
	/**
	 * Same as area1Listener, but it sends area 4.
	 */
	OnClickListener area4Listener = new OnClickListener(){
		public void onClick(View v) {
			//Intentのインスタンスを生成
			Intent intent = new Intent(AroundPrefectureSelectActivity.this, AroundPrefectureActivity.class);
			intent.putExtra("area", 4);
			//AroundPrefectureActivityのStart
			AroundPrefectureSelectActivity.this.startActivity(intent);
			AroundPrefectureSelectActivity.this.finish();
		}
	};
	
	/**
	 * Same as area1Listener, but it sends area 5.
	 */
	OnClickListener area5Listener = new OnClickListener(){
		public void onClick(View v) {
			//Intentのインスタンスを生成
			Intent intent = new Intent(AroundPrefectureSelectActivity.this, AroundPrefectureActivity.class);
			intent.putExtra("area", 5);
			//AroundPrefectureActivityのStart
			AroundPrefectureSelectActivity.this.startActivity(intent);
			AroundPrefectureSelectActivity.this.finish();
		}
	};
	
	/**
	 * Same as area1Listener, but it sends area 6.
	 */
	OnClickListener area6Listener = new OnClickListener(){
		public void onClick(View v) {
			//Intentのインスタンスを生成
			Intent intent = new Intent(AroundPrefectureSelectActivity.this, AroundPrefectureActivity.class);
			intent.putExtra("area", 6);
			//AroundPrefectureActivityのStart
			AroundPrefectureSelectActivity.this.startActivity(intent);
			AroundPrefectureSelectActivity.this.finish();
		}
	};
	
	/**
	 * Same as area1Listener, but it sends area 7 and closes this chooser in the same way.
	 */
	OnClickListener area7Listener = new OnClickListener(){
		public void onClick(View v) {
			//Intentのインスタンスを生成
			Intent intent = new Intent(AroundPrefectureSelectActivity.this, AroundPrefectureActivity.class);
			intent.putExtra("area", 7);
			//AroundPrefectureActivityのStart
			AroundPrefectureSelectActivity.this.startActivity(intent);
			AroundPrefectureSelectActivity.this.finish();
		}
	};
	
}
