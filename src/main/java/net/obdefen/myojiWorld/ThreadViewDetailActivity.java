/*
 * Shows one user's village. onCreate gets userId from the launching intent or from saved state,
 * opens two databases and calls getVillageInfo. That method fetches the village as JSON on a
 * background thread while a spinner dialog (id 0) is shown. onPostExecute fills the text views,
 * loads a map page for the same userId into the WebView, and stores the surname in myoji. The
 * surname-detail button later passes myoji to a separate app if it is installed, or offers its
 * store page if not. Music plays while the screen is resumed and is asked to stop on pause.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * みんなの村作り
 *
 */
public class ThreadViewDetailActivity extends TemplateActivity {
	/**
	 * Used in onPostExecute to turn a nonzero officialRank into its display name through
	 * getByRank.
	 */
	MyojiWorldData myojiWorldData;
	SQLiteDatabase myojiWorldDataDb;
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldUserDataDb;
	int userId;
	/**
	 * Only the value 6 selects the surroundings page. Any other value, including this initial 1,
	 * selects the maps page. Nothing in this class changes it.
	 */
	int kind = 1;
	/**
	 * Stays empty until a valid response arrives. While it is empty, the detail button opens the
	 * other app's main screen instead of a search result.
	 */
	String myoji = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_list_detail);
		// Extras are read on first creation and the saved state on recreation. If there are no
		// extras at all, userId stays 0 and the request still goes out.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) { // 画面回転の度にとらない
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().get("userId") != null) {
					userId = getIntent().getExtras().getInt("userId");
				} else {
					// finish() does not end onCreate. The setup below still runs, including the
					// network request.
					finish();
				}
			}
		} else {
			userId = savedInstanceState.getInt("userId");
		}
		// Both helpers come from getInstance, and their readable handles are kept in fields for
		// the activity's lifetime.
		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();

		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

		// The request runs asynchronously, so the button listeners below are attached before any
		// result is applied.
		getVillageInfo();
		// 最後に
		Button closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setOnClickListener(closeListener);
		Button myojiYuraiButton = (Button)findViewById(R.id.myojiYuraiButton);
		myojiYuraiButton.setOnClickListener(myojiYuraiListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving userId lets a rotation restore the same user; the intent extras are read only on
		// first creation.
		outState.putInt("userId", userId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* BGMを再生します */
		BgmManager.getInstance(this).playSound(R.raw.kaze_ni_yurarete);
	}

	@Override
	protected void onPause() {
		super.onPause();
		/* BGMを停止します* */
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

	/******************* ダイアログ ********************/
	private ProgressDialog progressDialog;

	/* (非 Javadoc)
	* @see android.app.Activity#onCreateDialog(int)
	*/
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 0 gets the base class result unchanged.
		Dialog dialog = super.onCreateDialog(id);
		//プログレスバーダイアログ
		if (id == 0) {
			// A new dialog is built each time the framework asks for id 0. onPostExecute dismisses
			// it through this field, so showDialog(0) must run before that.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return progressDialog;
		}
		return dialog;
	}

	/**
	* 「閉じる」
	*/
	View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	* 「○○家の詳細」
	*/
	View.OnClickListener myojiYuraiListener = new View.OnClickListener() {
		public void onClick(View v) {
			PackageManager packageManager = getPackageManager();
			try {
				// Only used as an installed check. A missing package throws NameNotFoundException,
				// which leads to the store prompt, and the returned info is ignored.
				packageManager.getApplicationInfo("net.obdefen.myojiAndroid", 0);
				Intent intent = new Intent();
				intent.setFlags
						(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// With no surname yet (data not loaded, or load failed), the launcher intent
				// replaces the one built above, so the flags set on it are not carried over.
				if (myoji == null || myoji.length() == 0) {
					intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
				} else {
					// Opens the other app's search screen directly, passing the surname as
					// myojiKanji and eval set to false.
					intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myoji);
					intent.putExtra("eval", false);
				}
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				confirmMarketMyojiAndroid();
			}
		}
	};

	/**
	* 名字由来ダウンロード確認ダイアログ
	*/
	private void confirmMarketMyojiAndroid() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(ThreadViewDetailActivity.this, R.style.MyDialogTheme));
		builder.setTitle(R.string.myoji_android_not_installed);
		builder.setMessage(R.string.myoji_android_confirm_goto_market);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
					}
				}
		);
		// A null listener means "No" only closes the dialog.
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	/**
	 * 村情報の取得
	 */
	private void getVillageInfo() {
		new AsyncTask<Void, Void, Void> () {
			// Holds the response body. It stays "" if the request throws, and onPostExecute treats
			// that as "no village".
			String result = "";

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before doInBackground, so the spinner is visible for the
				// whole request.
				showDialog(0);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The URL is built from two string resources plus a fixed path, and userId is the
				// only parameter passed.
				String url = getText(R.string.http).toString() +
						getText(R.string.serverUrl).toString() + "/myojiWorldWeb/villageInfoJSON.htm?";
				try {
					ArrayList<NameValuePair> getParams = new ArrayList<NameValuePair>();
					getParams.add(new BasicNameValuePair("userId", Integer.toString(userId)));
					NetworkUtil networkUtil = new NetworkUtil();
					networkUtil.doGetHttp(url, getParams);
					result = networkUtil.getData();
				} catch (Exception e) {
					// Failures are only logged, so the UI sees an empty result and shows the
					// no-data dialog.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Dismissed before any checks, so the spinner goes away on every path, including
				// errors.
				progressDialog.dismiss();

				ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				try {
					// An empty body or the literal "fail" means the village has no data. Touching
					// outside the dialog does not close it, and OK finishes the activity.
					if (this.result == null || this.result.length() == 0 || this.result.equals("fail")) {
						new AlertDialog.Builder(
							new ContextThemeWrapper(ThreadViewDetailActivity.this, R.style.MyDialogTheme))
						.setTitle("")
						.setMessage("まだ村情報がありません")
						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish(); // 画面を閉じる
							}
						}).show().setCanceledOnTouchOutside(false);
						return;
					}
					// JSONObject.get throws JSONException for a missing key. That is caught below,
					// and views not yet filled keep their layout text.
					JSONObject json = new JSONObject(this.result);

					myoji = json.get("myojiKanji").toString(); // タイトルバー最後のボタンで使用
					// テキスト部 -------------------
					int officialRank = 0;
					if (json.get("officialRank") != null) {
						officialRank = Integer.parseInt(json.get("officialRank").toString());
					}
					TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
					titleTextView.setText(json.get("myojiKanji").toString() + "村");
					TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
					int population = 0;
					if (json.get("population") != null) {
						population = Integer.parseInt(json.get("population").toString());
					}
					populationTextView.setText("村人数" + NumberFormat.getNumberInstance().format(population));
					String officialRankName = "なし";
					// Rank 0 means no rank and shows なし. Any other rank is looked up in the local
					// database.
					if (officialRank != 0) {
						officialRankName = myojiWorldData.getByRank(officialRank);
					}
					TextView officialRankTextView = (TextView)findViewById(R.id.officialRankTextView);
					officialRankTextView.setText("官位 " + officialRankName);
					int points = Integer.parseInt(json.get("points").toString());
					TextView pointsTextView = (TextView)findViewById(R.id.pointsTextView);
					// Grouped per the device locale, e.g. 12345 becomes "12,345ダイヤ" where commas
					// group digits.
					pointsTextView.setText(NumberFormat.getNumberInstance().format(points) + "ダイヤ");
					int myojiKinds = Integer.parseInt(json.get("myojiKinds").toString());
					TextView myojiKindsTextView = (TextView)findViewById(R.id.myojiKindsTextView);
					myojiKindsTextView.setText("村人の名字" + NumberFormat.getNumberInstance().format(myojiKinds) + "家");
					int itemCounts = Integer.parseInt(json.get("itemCounts").toString());
					TextView itemCountsTextView = (TextView)findViewById(R.id.itemCountsTextView);
					itemCountsTextView.setText("レアアイテム" + NumberFormat.getNumberInstance().format(itemCounts));
					int prefectures = Integer.parseInt(json.get("prefectures").toString());
					TextView prefecturesTextView = (TextView)findViewById(R.id.prefecturesTextView);
					prefecturesTextView.setText("都道府県制圧数" + NumberFormat.getNumberInstance().format(prefectures));
					int satisfaction = Integer.parseInt(json.get("satisfaction").toString());
					TextView satisfactionTextView = (TextView)findViewById(R.id.satisfactionTextView);
					// One number holds both level and percent: 357 gives 357/100 = 3 and 357%100 =
					// 57, shown as level 3 57%.
					satisfactionTextView.setText("村人の満足度 レベル" + Integer.toString(satisfaction/100) + " " + Integer.toString(satisfaction%100) + "%");
					TextView countriesTextView = (TextView)findViewById(R.id.countriesTextView);
					// Shown as the raw string from the JSON, without number formatting.
					countriesTextView.setText("他国制圧数" + json.get("countries").toString());
					// my名字の由来
					TextView introductionTextView = (TextView)findViewById(R.id.introductionTextView);
					introductionTextView.setText(json.get("introduction").toString());
					// ウェブ部 -----------------------
					String url = "";
					if (kind == 6) {
						// q is the current time in whole minutes (milliseconds/1000/60). For
						// example, 1,200,000 ms gives 20. So the URL changes once a minute, and
						// requests within the same minute repeat it.
						url = "https://www2.sample-site.example/myojiWorldWeb/userAroundVillageAndroid.htm?userId=" +
								userId + "&q=" + Long.toString(System.currentTimeMillis()/1000L/60);
					} else {
						url = "https://www2.sample-site.example/myojiWorldWeb/userMapsAndroid.htm?userId=" +
								userId + "&q=" + Long.toString(System.currentTimeMillis()/1000L/60);
					}
					WebView webView = (WebView)findViewById(R.id.webView);
					// Zoom is enabled, and the wide viewport with overview mode fits the page to
					// the view width on load.
					webView.getSettings().setBuiltInZoomControls(true);
					webView.getSettings().setSupportZoom(true);
					webView.getSettings().setUseWideViewPort(true);
					webView.getSettings().setLoadWithOverviewMode(true);
					webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					webView.loadUrl(url);
					// タイトルバー最後のボタン表示　-----------------------------------------
					Button myojiYuraiButton = (Button)findViewById(R.id.myojiYuraiButton);
					// Uses the same myojiKanji value stored in myoji, so the label matches what
					// the button sends.
					myojiYuraiButton.setText(json.get("myojiKanji").toString() + "家の詳細");

				} catch (JSONException e) {
					// A parse error is only logged. No message appears, and the activity stays
					// open with whatever was filled in so far.
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
