/*
 * Runs a three-tap negotiation with one neighbouring prefecture, which arrives as a serializable
 * map, and the scene field selects what each tap of the single next button does. The first tap
 * rolls success or failure. The second tap reports the result; on success it also plays a sound,
 * stores the alliance and a village history entry, and shows the share buttons. The third tap
 * leaves, either for the unification screen or back to the prefecture list. The map, scene and
 * alliance flag are saved in onSaveInstanceState and read back in onCreate, so a recreated screen
 * resumes at the same step with the same roll.
 */
package net.obdefen.myojiWorld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Map;

public class AroundPrefectureAllianceActivity extends TemplateGameMainActivity{
	
	//SQLite3担当変数
	SQLiteDatabase myojiWorldDataDb; //MyojiWorldData
	SQLiteDatabase myojiWorldUserDataDb; //MyojiWorldUserData
	/**
	 * Both helpers come from getInstance with the app's assets; myojiWorldUserData provides the
	 * insert calls and the controlled and allied counts that nextListener uses.
	 */
	MyojiWorldData myojiWorldData;
	MyojiWorldUserData myojiWorldUserData;
	
	//連合相手の都道府県を格納するためのMap
	Map aroundPrefectureMap;
	
	//連合が成功したか否かのboolean。nextListener内で設定される
	boolean alliance=false;
	
	//Navigation用
	int scene;
	
	//GUI関連の変数
	//MediaPlayerオブジェクト
	MediaPlayer shortSound; //効果音リソースをセットするためのフィールド
	
	
	
	/***
	 * アクティビティが初めて生成された時に呼ばれる
	 ***/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//レイアウトファイルに適用させる
		setContentView(R.layout.around_prefecture_alliance);
		
		//連合相手のMapが渡されていない場合は都道府県一覧へ戻る
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			// On a fresh start the map comes from the launching intent. Without the
			// aroundPrefectureMap extra, the screen opens the prefecture list and returns at once,
			// so no database or view setup runs.
			if(getIntent().getExtras() != null){
				if(getIntent().getExtras().get("aroundPrefectureMap") == null){
					Intent intent = new Intent(this, AroundPrefectureActivity.class);
					this.startActivity(intent);
					finish();
					return;
				}
				// The cast is unchecked. The map must hold prefecture_name, prefecture_id and
				// area, and the last two are later parsed as integers.
				aroundPrefectureMap = (Map)getIntent().getExtras().getSerializable("aroundPrefectureMap"); 
			}
		} else {
			// After recreation the map is read from the state that onSaveInstanceState wrote, not
			// from the intent.
			aroundPrefectureMap = (Map)savedInstanceState.getSerializable("aroundPrefectureMap");
		}
		
		
		//データベースの取得
		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();
		
		try{
			// The sound is looked up by raw-resource name at run time. If creation fails the
			// exception is printed and shortSound can stay null, which both onDestroy and the
			// success step check before using it.
			this.shortSound=MediaPlayer.create(getApplicationContext(),getResources().getIdentifier("coin05","raw",getPackageName()));
		} catch(Exception e){
			e.printStackTrace();
		}
		
		SharedPreferences sharedPreferences;
		Editor editor;
		sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		
		//Viewの取得
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		
		titleTextView.setText(aroundPrefectureMap.get("prefecture_name").toString() + "に交渉の使者を送りました");
		
		
		//各ボタンにリスナーを登録
		Button nextButton = (Button) findViewById(R.id.nextButton);
		// Every step of the negotiation goes through this one button, and scene decides what each
		// tap does.
		nextButton.setOnClickListener(nextListener);
		
		//GUI時分割
		scene = 1;
		if (savedInstanceState != null && ! savedInstanceState.isEmpty()) {
			// The roll and the step reached are kept, so a recreated screen does not negotiate
			// or record the alliance a second time.
			scene = savedInstanceState.getInt("scene");
			alliance = savedInstanceState.getBoolean("alliance");
		}
		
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (shortSound != null) {
			// Frees the effect player made in onCreate, including one started in the success step.
			shortSound.release();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map must really be Serializable for this cast; onCreate reads back these same three
		// keys.
		outState.putSerializable("aroundPrefectureMap", (Serializable)aroundPrefectureMap);
		outState.putInt("scene", scene);
		outState.putBoolean("alliance", alliance);
	}
	
	
	/***
	 * nextButton用のクリックリスナー
	 ***/
	OnClickListener nextListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Views and preferences are looked up again on each tap instead of being kept in
			// fields.
			Button nextButton = (Button) findViewById(R.id.nextButton);
			SharedPreferences sharedPreferences;
			
			sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
			
			/**レイアウトの変数を取得**/
			TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
			
			//交渉処理
			if(scene == 1){
				//40%の確率で連合成功
				double occuranceRatio = Math.random()*100;
				// Math.random returns a value in [0,1), so occuranceRatio lies in [0,100) and
				// success needs more than 60, about 40 percent of rolls: 72.5 succeeds and 60.0
				// fails.
				if(occuranceRatio > 60){
					//連合成功
					commentsTextView.setText(aroundPrefectureMap.get("prefecture_name").toString() + "知事:ともに手をたずさえ、この国を良くしていきましょう！");
					alliance = true;
					
				}else{
					//連合失敗
					alliance = false;
					// The player's myoji is taken from preferences, and an empty string is used if
					// it was never stored.
					commentsTextView.setText(aroundPrefectureMap.get("prefecture_name").toString() + "知事:" + sharedPreferences.getString("myoji", "") + "さまとは目指す方向が違うようです。申し訳ありませんがお帰りください。");
				}
				nextButton.setText("OK");
			}else if(scene == 2){
				if(alliance == true){
					AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
					audioManager.getRingerMode();
					// The effect plays only when the music preference is "1", which is also the
					// value assumed when the key is unset.
					if(shortSound != null && sharedPreferences.getString("music", "1").equals("1")){
						shortSound.start();
						shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

							@Override
							public void onCompletion(MediaPlayer mp) {
							}
							
						});
					}
					
					commentsTextView.setText(aroundPrefectureMap.get("prefecture_name").toString() + "との交渉が成立しました！");
					// Stores the alliance with the prefecture id, the name, the literal "3" and
					// the area. The id and area strings must parse as integers, or parseInt throws
					// before anything is recorded.
					myojiWorldUserData.insertAroundPrefecture(Integer.parseInt(aroundPrefectureMap.get("prefecture_id").toString()),
							aroundPrefectureMap.get("prefecture_name").toString(), "3", Integer.parseInt(aroundPrefectureMap.get("area").toString()));
					//シェアボタンを表示
					TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
					// The share row is made visible, and its three listeners are attached, only on
					// the success path.
					tableLayout.setVisibility(View.VISIBLE);
					Button twitterButton = (Button) findViewById(R.id.twitterButton);
					twitterButton.setOnClickListener(tweetListener);
					Button facebookButton = (Button) findViewById(R.id.facebookButton);
					facebookButton.setOnClickListener(facebookListener);
					Button lineButton = (Button) findViewById(R.id.lineButton);
					lineButton.setOnClickListener(lineListener);
					//村の履歴を書き込み
					myojiWorldUserData.insertVillageHistory(aroundPrefectureMap.get("prefecture_name").toString() + "との交渉が成立しました！","34");
				}else{
					commentsTextView.setText(aroundPrefectureMap.get("prefecture_name").toString() + "との交渉に失敗しました。");
				}
				nextButton.setText("戻る");
			}else{
				//自国以外のすべての都道府県を支配または連合した場合は統一画面へ
				if(myojiWorldUserData.getUnderControllAroundPrefecture() + myojiWorldUserData.getAllianceAroundPrefecture() == 46){
					// This check runs on the third tap, after the second tap has written the
					// alliance row, so the new alliance is already counted toward 46.
					Intent goUnityIntent = new Intent(AroundPrefectureAllianceActivity.this, UnityJapanActivity.class);
					startActivity(goUnityIntent);
					finish();
			    }else{
					Intent intent = new Intent(AroundPrefectureAllianceActivity.this, AroundPrefectureActivity.class);
					// The area is passed back so the list reopens on the region this prefecture
					// came from.
					intent.putExtra("area", Integer.parseInt(aroundPrefectureMap.get("area").toString()));
					startActivity(intent);
					finish();
			    }
			}
			// The counter moves on after the branch runs, so the tap at scene 1 only shows the
			// outcome and the tap at scene 2 acts on it.
			scene++;
		};
	};

	
	/**Twitterへ送信**/
	OnClickListener tweetListener = new OnClickListener(){
		public void onClick(View v) {
			try{
				SharedPreferences sharedPreferences;
				sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				// The message joins the prefecture name, the store link and a hashtag. It is
				// URL-encoded as UTF-8 into the text parameter of the tweet intent.
				String tweet_main = "【世界村を作ろう】" + aroundPrefectureMap.get("prefecture_name").toString() + "との交渉が成立しました！";
				String tweet_url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld";
				String tweet_hashtag = "#世界村";
				String tweet_body = tweet_main + " " + tweet_url + " " + tweet_hashtag;
				
				Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="+URLEncoder.encode(tweet_body, "utf-8")));
				// NEW_TASK together with MULTIPLE_TASK opens the viewer in a task separate from
				// the game's.
				twitterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(twitterIntent);
			}catch(Exception e){
				// Any failure, including the encoding exception that URLEncoder declares, is only
				// printed, and the tap then does nothing.
				e.printStackTrace();
			}
		}
	};
	
	/**Facebookへ送信**/
	OnClickListener facebookListener = new OnClickListener(){
		public void onClick(View v) {
			try{
				SharedPreferences sharedPreferences;
				sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				String tweet_main = "【世界村を作ろう】" + aroundPrefectureMap.get("prefecture_name").toString() + "との交渉が成立しました！";
				String tweet_url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
				String tweet_body = tweet_main + " " + tweet_url;
				
				// The same message goes into the feed dialog's description parameter, while the
				// link parameter carries the store address already percent-encoded.
				Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+URLEncoder.encode(tweet_body, "utf-8")+"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld&redirect_uri=https://redirect.example"));
				facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(facebookIntent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	/**LINEへ送信**/
	OnClickListener lineListener = new OnClickListener(){
		public void onClick(View v) {
			try{

				PackageManager pm = getPackageManager();
				try{
					// The lookup only tests whether LINE is installed. It throws
					// NameNotFoundException when LINE is missing, which sends control to the
					// dialog below.
					ApplicationInfo appInfo = pm.getApplicationInfo("jp.naver.line.android", 0); 
					SharedPreferences sharedPreferences;
					sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
					String lineText = "【世界村を作ろう】" + aroundPrefectureMap.get("prefecture_name").toString() + "との交渉が成立しました！";
					String tweet_url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
					lineText = lineText + " " + tweet_url;
					// URLEncoder turns spaces into '+', so they are swapped for %20 to keep the
					// spaces in the message URI.
					Uri lineUri = Uri.parse( "line://msg/text/" + URLEncoder.encode(lineText, "utf-8").replace("+", "%20") );
					Intent lineIntent = new Intent(Intent.ACTION_VIEW, lineUri);
					lineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(lineIntent);
				}catch (NameNotFoundException e){
					ContextThemeWrapper dialogTheme = new ContextThemeWrapper( AroundPrefectureAllianceActivity.this, R.style.MyDialogTheme);
					AlertDialog alertDialog = new AlertDialog.Builder(dialogTheme)
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
					.show();
					// Touching outside the dialog does not dismiss it; the OK button closes it.
					alertDialog.setCanceledOnTouchOutside(false);
				}
			
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
}
