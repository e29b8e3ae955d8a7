/*
 * Shows the detail screen for one ranking entry. The entry's fields arrive as a map, through the
 * launching intent or the saved state, and each field is formatted into a text view, while a web
 * view loads a map page for that user. The map and the kind value are the shared state: onCreate
 * reads them and onSaveInstanceState writes them back, so a recreated screen shows the same entry.
 * Background music starts on resume and is asked to stop on pause. One button closes the screen;
 * another opens a surname detail screen in a separate app, or offers that app's store page when it
 * is not installed.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class RankingListDetailActivity extends TemplateActivity {

	/**
	 * Holds the entry's fields keyed by name; numeric fields are read through toString and parsed,
	 * so each such value must print as a decimal integer.
	 */
	Map rankingMap = new HashMap();
	/**
	 * Chooses which map page the web view loads: 6 picks the prefecture detail page and every
	 * other value picks the user maps page.
	 */
	int kind = 0;
	
	MyojiWorldData myojiWorldData;
    SQLiteDatabase myojiWorldDataDb;
    MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldUserDataDb;

    @SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ranking_list_detail);
		
		// Extras are read on a fresh start and the saved state on recreation. Without a
		// "rankingMap" extra the screen closes at once, and "kind" stays 0 when it is absent.
		if(savedInstanceState == null || savedInstanceState.isEmpty() ) {
	        Bundle extras = getIntent().getExtras(); 
	        if(extras != null) {
	        	if(getIntent().getExtras().get("rankingMap") == null){
	            	this.finish();
	            	return;
	        	} else {
	        		rankingMap = (Map)getIntent().getExtras().getSerializable("rankingMap");
	        		
	        		if(getIntent().getExtras().get("kind") != null) {
	        			kind = getIntent().getExtras().getInt("kind");
	        		}
	        	}
	        }
        } else {
        	rankingMap = (Map)savedInstanceState.getSerializable("rankingMap");
        	kind = savedInstanceState.getInt("kind");
        }

        // The data helpers come from their getInstance methods with the app's assets, and their
        // databases are opened here, before getByRank is called below.
        myojiWorldData = MyojiWorldData.getInstance(this,  getResources().getAssets());
        myojiWorldDataDb = myojiWorldData.getReadableDatabase();
        myojiWorldUserData = MyojiWorldUserData.getInstance(this,  getResources().getAssets());
        myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

        int officialRank = 0;

		// officialRank stays 0 when the key is missing, and a rank of 0 skips the rank name lookup
		// further down.
		if(rankingMap.get("officialRank") != null){
			officialRank = Integer.parseInt(rankingMap.get("officialRank").toString());
		}

		((TextView)findViewById(R.id.titleTextView)).setText(rankingMap.get("myojiKanji").toString() + "村");

		TextView v = (TextView)findViewById(R.id.populationTextView);
		int population = 0;
		if(rankingMap.get("population") != null) {
			population = Integer.parseInt(rankingMap.get("population").toString());
		}
		// Formats with the default locale's digit grouping; 12345 shows as 12,345 in an English
		// locale.
		v.setText("村人数" + NumberFormat.getNumberInstance().format(population));

		String officialRankName = "なし";

		// For a rank of 0 the default label is kept and getByRank is not called.
		if(officialRank != 0) {
			officialRankName = myojiWorldData.getByRank(officialRank);
		}
		((TextView)findViewById(R.id.officialRankTextView)).setText("官位 " + officialRankName);
		((TextView)findViewById(R.id.pointsTextView)).setText(NumberFormat.getNumberInstance().format(Integer.parseInt(rankingMap.get("points").toString())) + "ダイヤ");

		int myojiKinds = Integer.parseInt(rankingMap.get("myojiKinds").toString());
		((TextView)findViewById(R.id.myojiKindsTextView)).setText("村人の名字" + NumberFormat.getNumberInstance().format(myojiKinds) + "家");

		int itemCounts = Integer.parseInt(rankingMap.get("itemCounts").toString());
		((TextView)findViewById(R.id.itemCountsTextView)).setText("レアアイテム" + NumberFormat.getNumberInstance().format(itemCounts));

		int prefectures = Integer.parseInt(rankingMap.get("prefectures").toString());
		((TextView)findViewById(R.id.prefecturesTextView)).setText("都道府県制圧数" + NumberFormat.getNumberInstance().format(prefectures));
		
		// 満足度 (上2桁がレベル、下2桁が%)
		v = (TextView)findViewById(R.id.satisfactionTextView);
		// The value packs level and percent into one number: 1234 gives 1234/100 = 12 as the level
		// and 1234%100 = 34 as the percent.
		int satisfaction = Integer.parseInt(rankingMap.get("satisfaction").toString());
		v.setText("村人の満足度 レベル" + Integer.toString(satisfaction/100) + " : " + Integer.toString(satisfaction%100) + "%" );
		
		((TextView)findViewById(R.id.countriesTextView)).setText("他国制圧数" + rankingMap.get("countries").toString());			// 他国制圧数
		((TextView)findViewById(R.id.introductionTextView)).setText(rankingMap.get("introduction").toString());	// 自己紹介

		// Dividing the time in milliseconds by 60000 gives whole minutes since the epoch, so the q
		// parameter changes once a minute and stays the same for loads within one minute; 125000
		// ms gives 2.
		long nowDate = System.currentTimeMillis();
		String mapPageUrl = "";
		
		// Both pages take the same userId and q parameters; only the page path differs by kind.
		if(kind == 6) {
			mapPageUrl = "https://www2.village-map.example/myojiWorldWeb/userAroundPrefectureDetailAndroid.htm?userId=" + rankingMap.get("userId").toString() + "&q=" + Long.toString(nowDate/60000l);
		} else {
			mapPageUrl = "https://www2.village-map.example/myojiWorldWeb/userMapsAndroid.htm?userId=" + rankingMap.get("userId").toString() + "&q=" + Long.toString(nowDate/60000l);			
		}
		
        WebView mWebView = (WebView) findViewById(R.id.webView);
        // Zoom support together with a wide viewport and overview mode lets the page lay out at
        // its own width and open zoomed out to fit the view.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);	// これで右端のスクロールバースペースがなくなる。
        mWebView.loadUrl(mapPageUrl);

		((Button)findViewById(R.id.closeButton)).setOnClickListener(closeListener);
		((Button)findViewById(R.id.myojiYuraiButton)).setOnClickListener(myojiYuraiListener);
		((Button)findViewById(R.id.myojiYuraiButton)).setText(rankingMap.get("myojiKanji").toString() + "家の詳細");

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are saved so that the restore branch in onCreate can rebuild the screen
		// after recreation; the cast needs the held map to be serializable.
		outState.putSerializable("rankingMap", (Serializable)rankingMap);
		outState.putInt("kind", kind);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Music starts each time the screen comes to the front, paired with the stop request in
		// onPause.
		BgmManager.getInstance(this).playSound(R.raw.kaze_ni_yurarete);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}


	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	View.OnClickListener closeListener = new View.OnClickListener() { 
		public void onClick(View v) {
			RankingListDetailActivity.this.finish();
		}
	};

	View.OnClickListener myojiYuraiListener = new View.OnClickListener() { 
		public void onClick(View v) {
			String myojiKanji = rankingMap.get("myojiKanji").toString();

			// 起動可能か確認する
			PackageManager pm = getPackageManager();
			Intent intent = null;
			try {
				// getApplicationInfo throws NameNotFoundException when the package is not
				// installed, which sends control to the store prompt and starts nothing.
				pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);
				
				intent = new Intent();
				// The target belongs to another app, so it is started as a new task rather than on
				// this screen's stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				
				// With a non-empty surname the explicit search result component is targeted and
				// given the surname; otherwise the app opens at its launcher entry, and the
				// replacement intent does not carry the flags set above.
				if(myojiKanji != null && myojiKanji.length() != 0){
					intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myojiKanji);
					intent.putExtra("eval", false);
				} else {
					intent = pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
				}

				startActivity(intent);

			} catch (PackageManager.NameNotFoundException e) {

				confirmMarketMyojiAndroid();
			}
		}
	};

	/**
	 * Asks whether to open the store page for the missing app: yes sends a view intent for its
	 * store details, and no only closes the dialog.
	 */
	private void confirmMarketMyojiAndroid(){

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(RankingListDetailActivity.this, R.style.MyDialogTheme));
		builder.setTitle(R.string.myoji_android_not_installed);
		builder.setMessage(R.string.myoji_android_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}
	
	}
