/*
 * Builds the game's title screen, where buttons lead to the how-to, settings, about, registration,
 * government or village screens and a preference switches the background music on or off. It also
 * requests notification permission, creates a notification channel, subscribes to a messaging
 * topic and sends the messaging token to the game server. Background AsyncTasks on the thread pool
 * fetch remote banner messages and a one-time popup, and they report a game summary and upload a
 * zipped copy of the user database when a previous boot time is stored. On a version change a
 * one-time diamond bonus may be granted; otherwise a server notice may be shown. The tasks share
 * state through the activity's message, url and popup fields and through SharedPreferences, and
 * every view change is made in onPostExecute.
 */
package net.obdefen.myojiWorld;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipOutputStream;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Entry screen of the game; everything it starts is launched from onCreate, and the music state is
 * managed across onResume, onPause and onStop.
 */
public class TopActivity extends TemplateActivity {
	private static final String SENDER_ID = "YOUR_SENDER_ID";
	MyojiWorldData myojiWorldData;
	SQLiteDatabase myojiWorldDataDb;
	MyojiWorldUserData myojiWorldUserData;
	/**
	 * Handles to the two singleton database helpers; backup later reads the file path of the user
	 * database from myojiWorldUserDataDb to zip the whole file.
	 */
	SQLiteDatabase myojiWorldUserDataDb;

	// プログレスダイアログ
    ProgressDialog progressDialog;

    /**
     * Banner texts and their link targets, filled on a background thread from the info page and
     * read afterwards on the main thread; an empty message hides its banner, and an empty url
     * makes a tap do nothing.
     */
    String message = "";
    String url = "";
    String message2 = "";
    String url2 = "";
    String oldregId = "";
    String unRegCheck = "";
    /**
     * Sent as the appName parameter together with the messaging token.
     */
    String appName = "myojiWorld";

    /**
     * Popup id, image address and link address taken from the popup page; getPopup fills them, and
     * the image button's click handler reads popupLinkUrl when it is tapped.
     */
    String popupId = "";
    String popupImageUrl = "";
    String popupLinkUrl = "";

    /**
     * Y position of the last ACTION_DOWN on the apps web view, used to pin every later event of
     * that gesture to the same height.
     */
    float m_downY;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the permission launcher must be registered while the activity is
        // still being created, and the database helpers must exist before the building list and
        // the status figures are read.
        super.onCreate(savedInstanceState);

		// Loads the AsyncTask class on the main thread before any task is created, so that its
		// static initialization happens here; if the class is missing, the exception is ignored.
		try {
            // AsyncTask クラスを先に読み込む
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

		setContentView(R.layout.top);

		// アプリ風
		WebView webView = (WebView) this.findViewById(R.id.appsWebView);
		MyojiWorldApplication application = (MyojiWorldApplication) getApplication();
		// The flag only hides the view; the local apps page below is still loaded either way.
		if (!application.showAppsWebView) {
			webView.setVisibility(View.GONE);
		}
		webView.loadUrl("file:///android_asset/html/app/apps.html");
		webView.setBackgroundColor(0);
		// Returning true for every URL, including null, keeps the WebView from navigating itself;
		// any link in the apps page is sent to an outside viewer as an ACTION_VIEW intent in a new
		// task.
		webView.setWebViewClient( new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url ){
				// URLがnullの場合は処理をせずtrueを返す
				if( url == null ){
					return true;
				}

				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
				// 外部アプリを新しいタスクで開く
				intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity( intent );

					return true;
				}
		}   );

		// スクロールバーを常に非表示にする
		webView.setVerticalScrollBarEnabled(false);

		// 縦方向のタッチ移動を無効にする
		webView.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent e) {

		        // Rewriting the event lets the web view scroll only sideways: a press at y=120
		        // followed by a drag to y=180 reaches the WebView as a move at y=120, and
		        // returning false still lets it handle the event.
		        int action = e.getAction();

		        switch (action) {

		            case MotionEvent.ACTION_DOWN:

		                // Only the press records a Y value; the later cases reuse it until the
		                // next press.
		                m_downY = e.getY();
		                break;

		            case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_MOVE:
		            case MotionEvent.ACTION_UP:

		                e.setLocation(e.getX(), m_downY);
		                break;
		        }

		        return false;

		    }
		});


		// スクロールするメッセージ
		final TextViewMarquee infoTextView = (TextViewMarquee) findViewById(R.id.infoTextView);
		// The listener is attached before any text arrives; until the info task fills url, a tap
		// has no effect.
		infoTextView.setOnClickListener(messageTextViewListener);
		// ゲーム説明
		// Viewを取得
		Button howToUseButton = (Button) this.findViewById(R.id.howToUseButton);
    	// クリックイベントを割当
		howToUseButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				Intent intent = new Intent( TopActivity.this, HowToUseTopActivity.class );
				startActivity( intent );
			}
		} );

		// 設定ボタン
		// Viewを取得
		Button preferenceButton = (Button) this.findViewById(R.id.preferenceButton);
    	// クリックイベントを割当
		preferenceButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				Intent intent = new Intent( TopActivity.this, PreferenceActivity.class );
				startActivity( intent );
			}
		} );

		// このアプリについてボタン
		// Viewを取得
		Button aboutButton = (Button) this.findViewById(R.id.aboutButton);
		// クリックイベントを割当
		aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TopActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});

		// 次へボタン
		// Viewを取得
		Button nextButton = (Button) this.findViewById(R.id.nextButton);
    	// クリックイベントを割当
		nextButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		    	// A missing uuid means the user has not registered, so the registration screen
		    	// opens and this screen stays on the back stack; a registered user goes to the
		    	// government screen when officeRank is 0 and otherwise to the village, and in both
		    	// of those cases this screen is finished.
		    	if( prefs.getString( getText(R.string.uuid).toString(), "").length() == 0 ){
		    		// 登録されてない
		    		Intent intent = new Intent( TopActivity.this, UserRegistActivity.class );
					startActivity( intent );
		    	} else {
		    		// 登録されている
		    		// 官僚画面へ
		    		if( prefs.getInt("officeRank", 0) == 0 ){
			    		Intent intent = new Intent( TopActivity.this, GovernmentActivity.class );
						startActivity( intent );
						finish();
		    		} else {
			    		Intent intent = new Intent( TopActivity.this, VillageActivity.class );
						startActivity( intent );
						finish();
		    		}
		    	}
			}
		} );

		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.getRingerMode();

		// プリファレンス
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		// Viewを取得
		final ImageButton musicButton = (ImageButton) this.findViewById(R.id.musicButton);

		// Music counts as on when the preference has never been written, because the default value
		// is "1".
		if( prefs.getString("music", "1").equals("1") ){
	        musicButton.setImageResource(R.drawable.music_on);
		} else {
	        musicButton.setImageResource(R.drawable.music_off);
		}

    	// クリックイベントを割当
    	musicButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// The preference is committed before playback changes; turning music off calls
				// playSound(-1), the same call onStop makes, and turning it on starts the title
				// track again.
				if( prefs.getString("music", "1").equals("1") ){
					editor.putString("music", "0");
					editor.commit();
					BgmManager.getInstance(TopActivity.this).playSound(-1);
					musicButton.setImageResource(R.drawable.music_off);
				} else {
					editor.putString("music", "1");
					editor.commit();
					BgmManager.getInstance(TopActivity.this).playSound(R.raw.kaze_ni_yurarete);
					musicButton.setImageResource(R.drawable.music_on);
				}
			}
		} );


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// The request is made only on Android 13 and later, only while the permission is
			// missing and only when no rationale should be shown; the result callback does nothing
			// in either case.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				// 理由の説明が不要な場合はリクエスト
				if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
					// registerForActivityResult must be called before the activity reaches
					// STARTED, which is why this stays inside onCreate and is not moved to a later
					// callback.
					ActivityResultLauncher<String> requestPermissionLauncher =
							registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
								if (isGranted) {
									// パーミッションが許可された場合
								} else {
									// パーミッションが拒否された場合
								}
							});
					requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
				}
			}
		}
		// Channels exist only from Android 8.0 on. Creating the same channel id on every launch
		// does not reset the importance or sound that the user may have changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			NotificationChannel channel = new NotificationChannel("channelId", "お知らせ", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);	// ロック時の表示を許可
			channel.setSound(null, null);	// 音はなしに

			// Androidのシステムにこのオブジェクトを登録
			notificationManager.createNotificationChannel(channel);
		}

		// Both calls are asynchronous; the token is sent only once its task completes
		// successfully.
		FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
		FirebaseMessaging.getInstance().getToken()
		.addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				// A failed token request ends here, so nothing is sent and the stored oldregId
				// stays as it was.
				if (!task.isSuccessful()) {
					return;
				}

				// Get new FCM registration token
				String token = task.getResult();

				// The token and appName are passed to NetworkUtil.doGetHttp together with this
				// URL.
				String mUrl = TopActivity.this.getText(R.string.https).toString() + "www2.app-server.example/mapp/userPushRegist.htm?";

				// ネットワーク接続
				// This listener runs on the main thread, so the send runs on a thread of its own.
				new Thread(() -> {
					try {
						// パラメータの組み立て
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("regId", token));
						params.add(new BasicNameValuePair("appName", appName));
						Log.v("regId", "regId POST!");

						NetworkUtil networkUtil = new NetworkUtil();
						networkUtil.doGetHttp(mUrl, params);

						// The token is stored as oldregId, and unRegCheck is cleared, as soon as
						// doGetHttp returns without throwing; the server's answer is not checked
						// here.
						SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();

						// 登録済みフラグ保存
						editor.putString("oldregId", token);
						editor.putString("unRegCheck", "");
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}).start();
			}
		});

		// Downloads the info page whose divs carry the banner texts and links, and then starts the
		// popup fetch.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				// HTML 取得
				try {
					String szURL;
					Document doc;
					Elements divs;

					// POST の場合
				    szURL = "https://www.info-site.example/android/myojiWorld.html";
				    // Every div is checked for the ids message, url, message2 and url2; if an id
				    // appears twice, the last div with it wins.
				    HttpPost httpPost = new HttpPost(szURL);

				    HttpClient httpclient = HttpClients.createDefault();
			        HttpResponse httpResponse = httpclient.execute(httpPost);
			        String html = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");


				    doc = Jsoup.parse(html);
				    divs = doc.select("div");
				    if(divs.size() != 0){
				    	for (Element data : divs) {
						    if(data.id().equals("message")){
						    	// CRLF is turned into LF so that a text with Windows line breaks
						    	// shows single newlines.
						    	message = data.text().replace("\r\n", "\n");
						    }
						    if(data.id().equals("url")){
						    	url = data.text();
						    }
						    if(data.id().equals("message2")){
						    	message2 = data.text().replace("\r\n", "\n");
						    }
						    if(data.id().equals("url2")){
						    	url2 = data.text();
						    }
						  }
				    }
				    // The popup is fetched only after the info page has been parsed without an
				    // exception; if that request throws, getPopup is never called.
				    getPopup();
				} catch (Exception ex) {
				}

				return null;
			}

		    @Override
		    protected void onPostExecute(Void result) {
		    	try {
			    	FrameLayout messageFrameLayout = (FrameLayout) TopActivity.this.findViewById(R.id.messageFrameLayout);
					final TextViewMarquee infoTextView = (TextViewMarquee) TopActivity.this.findViewById(R.id.infoTextView);
			    	// A non-empty text turns the view into a single-line marquee;
			    	// focusable-in-touch mode is set together with it. The background is white at
			    	// alpha 170 of 255, about two thirds opaque.
			    	if(message != null && message.length() != 0){
			    		messageFrameLayout.setVisibility(View.VISIBLE);
			    		infoTextView.setFocusableInTouchMode(true);
			    		infoTextView.setSingleLine();
			    		infoTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			    		infoTextView.setVisibility(View.VISIBLE);
			    		infoTextView.setText(message);
			    		infoTextView.setBackgroundColor(Color.argb(170, 255, 255, 255));
			    		infoTextView.setClickable(true);
			    		infoTextView.setOnClickListener(messageTextViewListener);
			    	} else {
			    		messageFrameLayout.setVisibility(View.GONE);
			    		infoTextView.setVisibility(View.GONE);
			    	}

			    	FrameLayout messageFrameLayout2 = (FrameLayout) TopActivity.this.findViewById(R.id.messageFrameLayout2);
					final TextViewMarquee infoTextView2 = (TextViewMarquee) TopActivity.this.findViewById(R.id.infoTextView2);
			    	if(message2 != null && message2.length() != 0){
			    		messageFrameLayout2.setVisibility(View.VISIBLE);
			    		infoTextView2.setFocusableInTouchMode(true);
			    		infoTextView2.setSingleLine();
			    		infoTextView2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			    		infoTextView2.setVisibility(View.VISIBLE);
			    		infoTextView2.setText(message2);
			    		infoTextView2.setBackgroundColor(Color.argb(170, 255, 255, 255));
			    		infoTextView2.setClickable(true);
			    		infoTextView2.setOnClickListener(message2TextViewListener);
			    	} else {
			    		messageFrameLayout2.setVisibility(View.GONE);
			    		infoTextView2.setVisibility(View.GONE);
			    	}
		    	} catch (Exception e) {
				}
		    }

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		prefs.edit();

		// データベースオブジェクト生成
		myojiWorldData = MyojiWorldData.getInstance(this, this.getResources().getAssets());
		// Both helpers are singletons created from the app's assets; readable handles are kept for
		// the rest of the activity.
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, this.getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

		// データをマップ建物に追加
        List<Map<String, Object>> mapBuilding = myojiWorldUserData.getBuilding();

			// The seller flag is false only when the random draw is at least 0.5 and no building
			// has item_id 118; for example, a draw of 0.7 without that building gives false, and a
			// draw of 0.3 gives true.
			double sellerRand = Math.random();
			boolean sellerFunc = false;
			for( Map<String, Object> rec: mapBuilding ){
				int building_id = Integer.parseInt(rec.get("item_id").toString());
				if(building_id == 118){
					sellerFunc = true;
					break;
				}
			}

			if( !(sellerRand * 2  < 1) && !sellerFunc){
				editor.putBoolean("seller", false);
				editor.commit();
			} else {
				editor.putBoolean("seller", true);
				editor.commit();
			}

		// 前回起動時間がある場合はゲーム状況を送信
		if( convertSharedPreferences("lastBootTime", 0L) != 0 ){
			// This block runs only when a nonzero lastBootTime is read through
			// convertSharedPreferences, so the first launch sends no status and makes no backup.
			long lastBoot = convertSharedPreferences("lastBootTime", 0L);
			long nowTime = System.currentTimeMillis();

			int myojiKinds = myojiWorldUserData.getResident().size(); // 名字の種類
			int population = myojiWorldUserData.getPopulation(); // 人口
				int rareItemsCount = 0; // レアアイテム保有個数
			    // Rare items count by their item_count, and each rare building counts as one: two
			    // items with counts 2 and 3 plus two rare buildings give 7.
			    List<Map<String, Object>> mapRareItem = myojiWorldUserData.getRareItems();
			    List<Map<String, Object>> mapRareBuilding = myojiWorldUserData.getRareBuildings();
			    for( Map<String, Object> rec: mapRareItem ){
			    	rareItemsCount += Integer.parseInt(rec.get("item_count").toString());
			    }
			    for( Map<String, Object> rec: mapRareBuilding ){
			    	rareItemsCount += 1;
			    }
            int mapSize = prefs.getInt("mapSize",5);
            String cellDatas = "";
			for (int k=0; k < mapSize; k++) {
				for (int j=0; j < mapSize; j++) {
					boolean existCellFlag = false;
					int existCellItemId = 0;
					for(int i=0; i < mapBuilding.size(); i++){
						if(Integer.parseInt(mapBuilding.get(i).get("position_x").toString()) == j
							&& Integer.parseInt(mapBuilding.get(i).get("position_y").toString()) == k){
							existCellItemId = Integer.parseInt(mapBuilding.get(i).get("item_id").toString());
							existCellFlag = true;
						}
					}
					if(existCellFlag == false){
						cellDatas += "0";
					} else {
						cellDatas += existCellItemId;
					}

					if(j != mapSize - 1 || k != mapSize - 1){
						cellDatas += ",";
					}
				}
			}

            int officeRank = 0;
            if(prefs.getInt("officeRank",0) != 0){
            	officeRank = prefs.getInt("officeRank",0);
            } else {
            	officeRank = 0;
            }

	        String aroundPrefectureKinds = "";
            // 周辺州の種別を連結
            List<Map<String, Object>> mapPrefecturesView = myojiWorldData.getAroundPrefectures();
            for(int i = 0; i < mapPrefecturesView.size(); i++ ){
            	Map<String, Object> rec = mapPrefecturesView.get(i);
            	Map<String, Object> mapPrefecture = myojiWorldUserData.getAroundPrefecture(Integer.parseInt(rec.get("prefecture_id").toString()));

            	if(Integer.parseInt(rec.get("prefecture_id").toString()) == Integer.parseInt(prefs.getString("prefecture", "0"))){
            		aroundPrefectureKinds += "1";
            	} else if(mapPrefecture != null && mapPrefecture.size() != 0){
            		aroundPrefectureKinds += mapPrefecture.get("kind").toString();
        		} else {
        			aroundPrefectureKinds += "0";
        		}

            	if( i < mapPrefecturesView.size() - 1){
            		aroundPrefectureKinds += ",";
            	}
            }
            // Only this count of controlled neighbouring prefectures is sent to the server as
            // prefectures.
            int aroundPrefecture = myojiWorldUserData.getUnderControllAroundPrefecture();

	        String countryKinds = "";
            // 周辺国の種別を連結
            List<Map<String, Object>> mapCountryView = myojiWorldData.getCountries();
            for(int i = 0; i < mapCountryView.size(); i++ ){
            	Map<String, Object> rec = mapCountryView.get(i);
            	Map<String, Object> mapCountry = myojiWorldUserData.getCountry(Integer.parseInt(rec.get("country_id").toString()));

            	if(mapCountry != null && mapCountry.size() != 0){
            		countryKinds += mapCountry.get("kind").toString();
        		} else {
        			countryKinds += "0";
        		}

            	if( i < mapCountryView.size() - 1){
            		countryKinds += ",";
            	}
            }
            // Only this count of controlled countries is sent to the server as countries.
            int underControllCountry = myojiWorldUserData.getUnderControllCountry();

            // 満足度
            int satisfaction = myojiWorldUserData.getSatisfactionBuildings();
            // Satisfaction sent to the server is the building total plus the item total.
            satisfaction += myojiWorldUserData.getSatisfactionItem();

            // バージョン
            int versionCode = 0;
			try {
				// If the package cannot be found, versionCode stays 0 and 0 is sent as appVersion.
				versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// ダイヤ消費回数
			long diaHistoryCount = myojiWorldUserData.getDiaHistoryCount();

            // The values are turned into strings here on the main thread; the background task only
            // captures these fixed snapshots, which must be effectively final to be used in the
            // anonymous class.
            String wkMyojiKinds = Integer.toString(myojiKinds);
            String wkPopulation = Integer.toString(population);
            String wkOfficeRank = Integer.toString(officeRank);
            String wkItemCounts = Integer.toString(rareItemsCount);
            String wkMapSize = Integer.toString(mapSize);
            String wkPrefectures = Integer.toString(aroundPrefecture);
            String wkCountries = Integer.toString(underControllCountry);
            String wkSatisfaction = Integer.toString(satisfaction);
            String wkAppVersion = Integer.toString(versionCode);
            String wkDiaCount = Long.toString(diaHistoryCount);

            // ゲーム状況を送信
    		new AsyncTask<Void, Void, Void>() {
    		    // Reports the game summary as a GET query; failures, including a status other than
    		    // 200, are thrown and then swallowed, so nothing is retried.
    		    @Override
    		    protected void onPreExecute() { }

    		    @Override
    		    protected Void doInBackground(Void... params) {
    		    	try {
						String mUrl = TopActivity.this.getText(R.string.https).toString()+TopActivity.this.getText(R.string.serverUrlHttps).toString()+"/myojiWorldWeb/gameStatusUpdate.htm?";
						List<NameValuePair> data = new ArrayList<NameValuePair>();
						SharedPreferences prefs = TopActivity.this.getSharedPreferences(TopActivity.this.getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

						// データ登録
    		            data.add(new BasicNameValuePair("myojiKanji", prefs.getString("myoji", "")));
    		            // Diamond points are read through IneCrypt inside the background task
    		            // rather than captured as a snapshot like the other values.
    		            data.add(new BasicNameValuePair("population", wkPopulation));
    		            data.add(new BasicNameValuePair("myojiKinds", wkMyojiKinds));
    		            data.add(new BasicNameValuePair("officialRank", wkOfficeRank));
    		            data.add(new BasicNameValuePair("itemCounts", wkItemCounts));
    		            data.add(new BasicNameValuePair("points", Long.toString(IneCrypt.getInePoints(TopActivity.this))));
    		            data.add(new BasicNameValuePair("mapSize", wkMapSize));
    		            data.add(new BasicNameValuePair("prefectures", wkPrefectures));
    		            data.add(new BasicNameValuePair("satisfaction", wkSatisfaction));
    		            data.add(new BasicNameValuePair("countries", wkCountries));
    		            data.add(new BasicNameValuePair("diaCount", wkDiaCount));

					    data.add(new BasicNameValuePair("uuid", prefs.getString(TopActivity.this.getText(R.string.uuid).toString(), "")));
					    data.add(new BasicNameValuePair("appVersion", wkAppVersion));
					    data.add(new BasicNameValuePair("os", "1"));

					    // format percent-encodes every value, and the replace restores commas:
					    // "a,b" becomes "a%2Cb" and then "a,b" again.
					    String query = URLEncodedUtils.format(data, "UTF-8");
					    String replaceQuery = query.replace("%2C", ",");
					    mUrl += replaceQuery;

					    HttpGet httpGet = new HttpGet( mUrl );
					    httpGet.setHeader("ClientName", "myojiAndroid");

					    HttpResponse response = HttpClients.createDefault().execute(httpGet);
					    // A status other than 200 is turned into an exception so that the catch
					    // below ends the task.
					    if( response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK ){
					    	throw new Exception( "" );
					    }

  					    String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");

    		    	} catch( Exception e ){
    		    	}
    		        return null;
    		    }
    		    @Override
    		    protected void onPostExecute(Void result) { }
    		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Backup is queued right after the status task and runs alongside it on the thread
            // pool, under the same lastBootTime condition.
            backup();
		}

		// bootTime is written on every launch, after the check above has read lastBootTime.
		editor.putLong("bootTime", System.currentTimeMillis());
		editor.commit();

		  try {
			    // Compares the installed version with the stored one to choose between the upgrade
			    // bonus and the server notice.
			    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			    int currentVersionCode = packageInfo.versionCode;

			    // A first run stores the version without a bonus, because the inner read then
			    // defaults to the current code and current < current is false. An upgrade from 10
			    // to 11 gives the bonus. A downgrade from 12 to 11 gives none. In each case the
			    // new code is stored afterwards, so the bonus is granted once per upgrade.
			    if(prefs.getInt("versionCode", 0) != currentVersionCode){
				    if(prefs.getInt("versionCode", currentVersionCode) < currentVersionCode){
				    	// アップデート特典で3000ダイヤ
					    if(prefs.getString("myoji", "").length() != 0){
					    	// The bonus is added only for a user who has a myoji stored; the
					    	// balance is written through IneCrypt.setInePoints, and the new total
					    	// is also passed into the diamond history record.
					    	long updatePresent = IneCrypt.getInePoints(TopActivity.this) + 3000;
					    	IneCrypt.setInePoints(TopActivity.this, updatePresent);
					    	editor.commit();

							// The dialog cannot be closed by touching outside it; OK simply closes
							// it.
							AlertDialog alertDialog = new AlertDialog.Builder(
									new ContextThemeWrapper(TopActivity.this, R.style.MyDialogTheme))
								.setTitle("アップデート特典")
								.setMessage("バージョンアップありがとうございます。"+3000+"ダイヤをプレゼントいたしました！")
								.setNegativeButton("OK", null)
									.show();
							alertDialog.setCanceledOnTouchOutside(false);

							// ダイヤ履歴に追加
							myojiWorldUserData.insertDiaUseHistory("3", "アップデート特典", "", "dia1.png", 3000, updatePresent);
					    }
				    }
				    // バージョンコードを登録
					editor.putInt("versionCode", currentVersionCode);
					editor.commit();
			    } else {
			    	// バージョンが最新の場合
			    	// The notice is fetched off the main thread, and shown from onPostExecute.
			    	new AsyncTask<Void, Void, String>() {
			    		// Requests the notice for this app version with os=android; an exception
			    		// makes the result null, which onPostExecute treats as having no notice.
			    		@Override
			    		protected String doInBackground(Void... params) {
			    			try {
			        			// バージョンアップのお知らせ
			            		String urlCache = TopActivity.this.getText(R.string.http).toString() + TopActivity.this.getText(R.string.serverUrl).toString() + "/myojiWorldWeb/versionUpMessageJSON.htm?";
			        			NetworkUtil networkUtil = new NetworkUtil();
			        			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			        			nvps.add(new BasicNameValuePair( "os", "android"));
			        			nvps.add(new BasicNameValuePair( "appVersion", Integer.toString(currentVersionCode)));
			        	        networkUtil.doGetHttp(urlCache, nvps);
			        	        return networkUtil.getData();
			    			} catch (Exception e) {
			    				e.printStackTrace();
			    				return null;
			    			}
			    		}

			    		@Override
			    		protected void onPostExecute(String Result) {
			    			try {
			        			// An empty body or "fail" means there is no message. org.json throws rather
			        			// than returning null when "message" or "imageUrl" is missing, and the catch
			        			// below then swallows it, so nothing is shown.
			        			if (Result != null && Result.length() != 0 && !Result.equals( "fail")) {
			        				JSONObject obj = new JSONObject(Result);
			        				if (obj.get("message") != null){
			        					String message = obj.getString("message");
			        					final String imageUrl = obj.getString("imageUrl");
			        					// A non-empty message shows a dialog whose OK button opens
			        					// this package's store page. An empty message with an
			        					// image address shows an image overlay instead. If both
			        					// are empty, nothing is shown.
			        					if(message.length() != 0){
			        						AlertDialog alertDialog = new AlertDialog.Builder(
			        								new ContextThemeWrapper(TopActivity.this, R.style.MyDialogTheme))
			        						.setMessage(message)
			        						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			        							public void onClick(DialogInterface dialog, int which) {
			        								// クリック時の処理
			        								// Googleplayのページを開く
			        				      		  Uri uri = Uri.parse("market://details?id="+"net.obdefen.myojiWorld");
			        				      		  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			        				      		  startActivity(intent);
			        							}
			        						})
			        							.show();
			        						alertDialog.setCanceledOnTouchOutside(false);
			        					} else {
			        						if(imageUrl.length() != 0){
			        							final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.topFrameLayout);
			        							LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			        							final FrameLayout newview = (FrameLayout) inflater.inflate(R.layout.version_up_popup, null);

			        							// The overlay is placed on the top frame layout and
			        							// fades in over 300 ms; tapping the image opens the
			        							// store page and removes the overlay.
			        							frameLayout.addView(newview);

			        							final ImageButton popupImageButton = (ImageButton) newview.findViewById(R.id.popupImageButton);
			        							getImageAsync(imageUrl, popupImageButton);

			        							// アルファアニメーションを設定に追加
			        							AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
			        							alphaAnim.setDuration(300);
			        							newview.startAnimation(alphaAnim);

			        							frameLayout.invalidate();

			        				    		// 画像ボタン
			        				    		popupImageButton.setOnClickListener(new View.OnClickListener() {
			        										public void onClick(View v) {
			        											if(imageUrl != null && imageUrl.length() != 0){
			        									      		  Uri uri = Uri.parse("market://details?id="+"net.obdefen.myojiWorld");
			        									      		  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			        									      		  startActivity(intent);
			        									      		  frameLayout.removeView(newview);
			        											}
			        										}
			        									});
			        						}
			        					}
			        				}
			        			}
			    			} catch (Exception e) {
			    				e.printStackTrace();
			    			}
			    		}
			    	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Requests the title track each time the screen comes back to the front, paired with the
		// stop request made in onPause.
		BgmManager.getInstance(this).playSound(R.raw.kaze_ni_yurarete);
	}

	@Override
	protected void onPause() {
	    super.onPause();
    	// The stop is only marked as requested here; onStop stops the music only if the mode is
    	// still STOP_REQUESTED at that point, so a mode change between the two calls keeps the
    	// music playing.
    	BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
    	if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED)
    		BgmManager.getInstance(this).playSound(-1);
	}

	@Override
	public void onDestroy() {
		try {
	    	// Any exception, such as the one unregisterReceiver throws for a receiver that is not
	    	// registered, is logged so that super.onDestroy still runs.
	    	unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    super.onDestroy();
	}

	private final BroadcastReceiver mHandleMessageReceiver =
	        new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String newMessage = intent.getExtras().getString("hoge");
	    }
	};

	/**
	 * Fetches the popup page in the background and, on the main thread, shows its image overlay
	 * only when its popupId differs from the one last shown.
	 */
	void getPopup(){
		new AsyncTask<Void, Void, Void>() {
			String html;

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						String szURL = "https://www.info-site.example/popup/myojiWorldAndroid.html";
					    // GETの場合
					    HttpGet httpGet = new HttpGet( szURL );
					    HttpResponse response = HttpClients.createDefault().execute(httpGet);
					    // A status other than 200 or any network error leaves html null, and
					    // onPostExecute then shows nothing.
					    if( response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK ){
					    	throw new Exception( "" );
					    }
  					    html = EntityUtils.toString(response.getEntity(), "UTF-8");
					} catch (Exception e) {
					}

					return null;
				}

			    @Override
			    protected void onPostExecute(Void result){

			    		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

			    		boolean viewFlag = false;

			    		try {
				            // If the download failed, html is still null and no popupId div is
				            // found, so viewFlag stays false.
				            Document doc = Jsoup.parse(html);
				            Elements divs = doc.select("div");

						    if(divs.size() != 0){
						    	for (Element data : divs) {
								    if(data.id().equals("popupId")){
								    	popupId = data.text();
								    	// The new id is saved as soon as it is seen, before the
								    	// overlay is built, so each popup id is shown at most once
								    	// even if building the overlay fails.
								    	if(!prefs.getString("lastPopupId", "").equals(popupId)){
								    		viewFlag = true;

											SharedPreferences.Editor editor = prefs.edit();
											editor.putString("lastPopupId", popupId);
											editor.commit();
								    	}
								    }
								    if(data.id().equals("popupImageUrl")){
								    	popupImageUrl = data.text();
								    }
								    if(data.id().equals("popupLinkUrl")){
								    	popupLinkUrl = data.text();
								    }
								  }
						    }
            	} catch (Exception e){
            		e.printStackTrace();
            	}

				    		if(viewFlag == true){
				    			try {

								// The overlay is added on top of the screen, its image is loaded
								// asynchronously and it fades in over 300 ms; the close button
								// removes it, and tapping the image opens popupLinkUrl without
								// removing it.
								FrameLayout frameLayout = (FrameLayout) findViewById(R.id.topFrameLayout);
								LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
								final FrameLayout newview = (FrameLayout) inflater.inflate(R.layout.popup, null);

								frameLayout.addView(newview);

								final ImageButton popupImageButton = (ImageButton) newview.findViewById(R.id.popupImageButton);
								getImageAsync(popupImageUrl, popupImageButton);

								// アルファアニメーションを設定に追加
								AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
								alphaAnim.setDuration(300);
								newview.startAnimation(alphaAnim);

								frameLayout.invalidate();

					    		// 閉じるボタン
								ImageButton popupCloseImageButton = (ImageButton)newview.findViewById(R.id.popupCloseImageButton);
					    		popupCloseImageButton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
											frameLayout.removeView(newview);
									}
								});

					    		// 画像ボタン
					    		popupImageButton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// An empty link address makes a tap on the image do
										// nothing.
										if(popupLinkUrl != null && popupLinkUrl.length() != 0){
								      		  Uri uri = Uri.parse(popupLinkUrl);
								      		  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								      		  startActivity(intent);
										}
									}
								});
				    			} catch (Exception e){
				    				e.printStackTrace();
				    			}
				    		}
			    }

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Click handler for a dialog: the positive button opens this package's store page, and the
	 * negative button only closes the dialog.
	 */
	public class EvalListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// クリック時の処理
				// Googleplayのページを開く
	      		  Uri uri = Uri.parse("market://details?id="+"net.obdefen.myojiWorld");
	      		  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	      		  TopActivity.this.startActivity(intent);
			  break;
			case DialogInterface.BUTTON_NEGATIVE:
			  break;
			}
		}
	}

	/**
     * 画像を読み込む
     *
     * @param imageUrl
     *            画像のURL
     * @param imageButton
     *            画像を表示するボタン
     */
    public void getImageAsync(String imageUrl, ImageButton imageButton) {
        // Downloads the image on the thread pool and, on the main thread, puts it on the button
        // and makes the button visible; the address comes from the captured parameter, not from
        // the task arguments.
        AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {
            String result;

            protected void onPreExecute() {

            }

            protected Bitmap doInBackground(String... query) {
            	Bitmap image = null;

            	try {
	                URL url = new URL(imageUrl);
	                InputStream is = url.openStream();
	                image = BitmapFactory.decodeStream(is);
            	} catch (Exception e) {
			    	// Any failure while opening or decoding gives null, and onPostExecute then
			    	// sets a null bitmap and still makes the button visible.
			    	return null;
				}

                return image;
            }
            protected void onPostExecute(Bitmap image) {
            	try {
					imageButton.setImageBitmap(image);
					imageButton.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }

        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * Used for the second banner: logs a SELECT_CONTENT event with the id Message2 and then opens
	 * url2 in a new task; an empty url2 does nothing.
	 */
	View.OnClickListener message2TextViewListener = new View.OnClickListener(){
	        @Override
	        public void onClick(View v){
	        	if(url2 != null && url2.length() != 0){

		            // Google Analyticsのイベント計測
	        		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(TopActivity.this);
		            Bundle params = new Bundle();
		            params.putString(FirebaseAnalytics.Param.ITEM_ID, "Message2");
		            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
		            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
		            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT , params);

		            Intent viewIntent =
		                    new Intent(Intent.ACTION_VIEW,
		                               Uri.parse(url2));
		            // 外部アプリを新しいタスクで開く
		            viewIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		            startActivity(viewIntent);
	        	}
	        }
	};
	/**
	 * Used for the first banner, from onCreate and again after the texts load: logs a
	 * SELECT_CONTENT event with the id Message and then opens url in a new task.
	 */
	View.OnClickListener messageTextViewListener = new View.OnClickListener(){
	        @Override
	        public void onClick(View v){
	        	if(url != null && url.length() != 0){

		            // Google Analyticsのイベント計測
	        		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(TopActivity.this);
		            Bundle params = new Bundle();
		            params.putString(FirebaseAnalytics.Param.ITEM_ID, "Message");
		            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
		            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
		            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT , params);

		            Intent viewIntent =
		                    new Intent(Intent.ACTION_VIEW,
		                               Uri.parse(url));
		            // 外部アプリを新しいタスクで開く
		            viewIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		            startActivity(viewIntent);
	        	}
	        }
	};

	/**
	 * Uploads the stored player settings and a password-zipped copy of the user database file as
	 * one multipart POST, all on a pool thread.
	 */
	void backup(){
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			String result ="";
			String responseMesg;
			String errorMseg;

		    @Override
		    protected void onPreExecute() {
		    }

			@Override
			protected Void doInBackground(Void... params) {
				// The user id is fetched over the network inside the background task; 0 means
				// there is no known account or the lookup failed, and then nothing is uploaded.
				int applicationUserId = getApplicationUserId();

				if(applicationUserId == 0){
					return null;
				}

		        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				String uuid = "";
		        // Each string preference that is missing or empty is sent as an empty string.
		        if(prefs.getString("uuid", "").length() != 0){
		        	uuid = prefs.getString("uuid", "");
		        }
				String nickname = "";
		        if(prefs.getString("nickname", "").length() != 0){
		        	nickname = prefs.getString("nickname", "");
		        }
				String sex = "";
		        if(prefs.getString("sex", "").length() != 0){
		        	sex = prefs.getString("sex", "");
		        }
				String spouseKind = "";
		        if(prefs.getString("spouseKind", "").length() != 0){
		        	spouseKind = prefs.getString("spouseKind", "");
		        }
				String spouseName = "";
		        if(prefs.getString("spouseName", "").length() != 0){
		        	spouseName = prefs.getString("spouseName", "");
		        }
				String prefecture = "";
		        if(prefs.getString("prefecture", "").length() != 0){
		        	prefecture = prefs.getString("prefecture", "");
		        }
				String myoji = "";
		        if(prefs.getString("myoji", "").length() != 0){
		        	myoji = prefs.getString("myoji", "");
		        }
				String diaPoints = Long.toString(IneCrypt.getInePoints(TopActivity.this));

				String officeRank = "";
		        // Each numeric preference that is missing or 0 is sent as "0"; mapSize is the
		        // exception and is sent as "5" in that case.
		        if(prefs.getInt("officeRank", 0) != 0){
		        	officeRank = Integer.toString(prefs.getInt("officeRank", 0));
		        } else {
		        	officeRank = "0";
		        }
				String diaFace = "";
		        if(prefs.getString("diaFace", "").length() != 0){
		        	diaFace = prefs.getString("diaFace", "");
		        }
				String diaFace2 = "";
		        if(prefs.getString("diaFace2", "").length() != 0){
		        	diaFace2 = prefs.getString("diaFace2", "");
		        }
				String mapSize = "";
		        if(prefs.getInt("mapSize", 0) != 0){
		        	mapSize = Integer.toString(prefs.getInt("mapSize", 0));
		        } else {
		        	mapSize = "5";
		        }
				String satisfactionLevel = "";
		        if(prefs.getInt("satisfactionLevel", 0) != 0){
		        	satisfactionLevel = Integer.toString(prefs.getInt("satisfactionLevel", 0));
		    	} else {
		    		satisfactionLevel = "0";
		    	}

				String evalDialogTime = "";
		        if(prefs.getLong("evalDialogTime", 0) != 0){
		        	evalDialogTime = Long.toString(prefs.getLong("evalDialogTime", 0));
		    	} else {
		    		evalDialogTime = "0";
		    	}
				String bootTime = "";
		        if(prefs.getLong("bootTime", 0) != 0){
		        	bootTime = Long.toString(prefs.getLong("bootTime", 0));
		    	} else {
		    		bootTime = "0";
		    	}
				String lastBootTime = "";
		        if(prefs.getLong("lastBootTime", 0) != 0){
		        	lastBootTime = Long.toString(prefs.getLong("lastBootTime", 0));
		    	} else {
		    		lastBootTime = "0";
		    	}
				String battleTime = "";
		        if(prefs.getLong("battleTime", 0) != 0){
		        	battleTime = Long.toString(prefs.getLong("battleTime", 0));
		    	} else {
		    		battleTime = "0";
		    	}
				String godTime = "";
		        if(prefs.getLong("godTime", 0) != 0){
		        	godTime = Long.toString(prefs.getLong("godTime", 0));
		    	} else {
		    		godTime = "0";
		    	}
				String visitTime = "";
		        if(prefs.getLong("visitTime", 0) != 0){
		        	visitTime = Long.toString(prefs.getLong("visitTime", 0));
		    	} else {
		    		visitTime = "0";
		    	}
				String lastCommingUpTime = "";
		        if(prefs.getLong("lastCommingUpTime", 0) != 0){
		        	lastCommingUpTime = Long.toString(prefs.getLong("lastCommingUpTime", 0));
		    	} else {
		    		lastCommingUpTime = "0";
		    	}
				String lastCommingUpTime2 = "";
		        if(prefs.getLong("lastCommingUpTime2", 0) != 0){
		        	lastCommingUpTime2 = Long.toString(prefs.getLong("lastCommingUpTime2", 0));
		    	} else {
		    		lastCommingUpTime2 = "0";
		    	}
				String touristDivisionTime = "";
		        if(prefs.getLong("touristDivisionTime", 0) != 0){
		        	touristDivisionTime = Long.toString(prefs.getLong("touristDivisionTime", 0));
		    	} else {
		    		touristDivisionTime = "0";
		    	}
				String governmentTime = "";
		        if(prefs.getLong("governmentTime", 0) != 0){
		        	governmentTime = Long.toString(prefs.getLong("governmentTime", 0));
		    	} else {
		    		governmentTime = "0";
		    	}
				String comeOverTime = "";
		        if(prefs.getLong("comeOverTime", 0) != 0){
		        	comeOverTime = Long.toString(prefs.getLong("comeOverTime", 0));
		    	} else {
		    		comeOverTime = "0";
		    	}


				try{
					//インスタンス生成
					String url = getText(R.string.https).toString()+getText(R.string.serverUrlHttps).toString()+"/myojiWorldWeb/backup.htm";
					HttpClient httpclient = HttpClients.createDefault();
					HttpPost httpPost = new HttpPost(url);

					httpPost.setHeader("ClientName", "myojiAndroid");

					// Every text part is sent as text/plain in UTF-8, and browser-compatible mode
					// is set on the builder.
					ContentType TEXT_MULTI = ContentType.create("text/plain", Consts.UTF_8);

					MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
					builder.setCharset(Charset.forName("UTF-8"));

					builder.addTextBody("uuid", uuid, TEXT_MULTI);
					builder.addTextBody("nickname", nickname, TEXT_MULTI);
					builder.addTextBody("sex", sex, TEXT_MULTI);
					builder.addTextBody("spouseKind", spouseKind, TEXT_MULTI);
					builder.addTextBody("spouseName", spouseName, TEXT_MULTI);
					builder.addTextBody("prefecture", prefecture, TEXT_MULTI);
					builder.addTextBody("myoji", myoji, TEXT_MULTI);
					builder.addTextBody("diaPoints", diaPoints, TEXT_MULTI);
					builder.addTextBody("officeRank", officeRank, TEXT_MULTI);
					builder.addTextBody("diaFace", diaFace, TEXT_MULTI);
					builder.addTextBody("diaFace2", diaFace2, TEXT_MULTI);
					builder.addTextBody("mapSize", mapSize, TEXT_MULTI);
					builder.addTextBody("satisfactionLevel", satisfactionLevel, TEXT_MULTI);
					builder.addTextBody("evalDialogTime", evalDialogTime, TEXT_MULTI);
					builder.addTextBody("bootTime", bootTime, TEXT_MULTI);
					builder.addTextBody("lastBootTime", lastBootTime, TEXT_MULTI);
					builder.addTextBody("battleTime", battleTime, TEXT_MULTI);
					builder.addTextBody("godTime", godTime, TEXT_MULTI);
					builder.addTextBody("visitTime", visitTime, TEXT_MULTI);
					builder.addTextBody("lastCommingUpTime", lastCommingUpTime, TEXT_MULTI);
					builder.addTextBody("lastCommingUpTime2", lastCommingUpTime2, TEXT_MULTI);
					builder.addTextBody("touristDivisionTime", touristDivisionTime, TEXT_MULTI);
					builder.addTextBody("governmentTime", governmentTime, TEXT_MULTI);
					builder.addTextBody("comeOverTime", comeOverTime, TEXT_MULTI);
					// createImage is always sent as "true" with the backup.
					builder.addTextBody("createImage", "true", TEXT_MULTI);


					// The whole database file is read into memory and zipped as a single entry
					// named myojiWorldUser.db.
					String dataBasePath = myojiWorldUserDataDb.getPath();
					File databaseFile = new File(dataBasePath);

					FileInputStream dbFileInputStream = new FileInputStream(databaseFile);
					// ZIP ファイル・パスワードの設定
					String zipPass = prefs.getString("uuid", "").substring(0, 8) + applicationUserId;
					byte[] buf = null;
					ByteArrayOutputStream bfs = new ByteArrayOutputStream();
					ZipOutputStream outZip = new ZipOutputStream(bfs, "UTF-8");
					// Encoding and I/O errors are wrapped in a RuntimeException, which the outer
					// catch also handles, so a failed zip means no upload; the finally block
					// closes the zip stream in every case.
					try {
					        outZip.setPassword(zipPass.getBytes("UTF-8"));
					        outZip.putNextEntry(new ZipEntry("myojiWorldUser.db"));
					        outZip.write(getBytes(dbFileInputStream));
					        outZip.finish();
					        buf = bfs.toByteArray();
					    }
					    catch (UnsupportedEncodingException e) {
			    			e.printStackTrace();
					    	// ここではエンコーディングは問題ないがRunTimeExceptionにラップして投げる
					        throw new RuntimeException(e);
					    }
					    catch (IOException e) {
			    			e.printStackTrace();
					        throw new RuntimeException(e);
					    }
					    finally {
					        try { outZip.close(); }
					        catch (IOException ignore) { }
					    }
					// The zipped bytes are attached as the userDb part with the file name
					// archive.zip.
					builder.addBinaryBody("userDb", buf, ContentType.create("application/zip"), "archive.zip");

					httpPost.setEntity(builder.build());

					HttpResponse response = httpclient.execute(httpPost);
					int resCode = response.getStatusLine().getStatusCode();
					// On a 200 the response body is kept in result; any other status is recorded
					// as an error text.
					if (resCode == HttpStatus.SC_OK) {
							ByteArrayOutputStream ostr = new ByteArrayOutputStream();
							response.getEntity().writeTo(ostr);
							responseMesg = ostr.toString();
							result = responseMesg;
					} else {
						errorMseg = "ERROR:HttpStatus:"+resCode;
					}

				}catch(Exception e){
					//インターネットに接続できない場合など
					e.printStackTrace();
				}
				return null;
			}
		    @Override
		    protected void onPostExecute(Void result){
		    }
		};

		// バックアップ送信を実行
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * InputStreamオブジェクトをbyte配列に変換
	 * @param is java.io.InputStream
	 * @return byte[]
	 */
	private static byte[] getBytes(InputStream is) {
		// Copies the stream one byte at a time until read returns -1; if an IOException occurs,
		// the bytes read so far are returned, so a failure after 10 bytes yields a 10-byte array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream os = new BufferedOutputStream(baos);
		try {
			int c;
			while ((c = is.read()) != -1) {
				os.write(c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Flushing the buffered stream before the array is taken makes sure that no
				// buffered bytes are left out of the result.
				os.flush();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Blocking lookup of the server's numeric user id for the stored uuid, so it must be called
	 * off the main thread, as backup does.
	 */
	int getApplicationUserId(){
	    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		String mUrl = getText(R.string.https).toString()+getText(R.string.serverUrlHttps).toString()+"/myojiWorldWeb/userMyPageJSON.htm?";

		// ネットワーク接続
		try {
			// パラメータの組み立て
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid",prefs.getString(getText(R.string.uuid).toString(), "")));

			NetworkUtil networkUtil = new NetworkUtil();
			networkUtil.doGetHttp(mUrl, params);
			String Result = networkUtil.getData();

			// An empty body, "fail", a body that is not JSON or a missing USERID key (org.json
			// throws instead of returning null) all end at the return of 0 below.
			if (Result != null && Result.length() != 0 && !Result.equals( "fail")) {
					JSONObject obj = new JSONObject(Result);
					if (obj.get("USERID") != null) {
						return obj.getInt("USERID");
					}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A result of 0 tells backup to skip the upload.
		return 0;
	}
}
