/*
 * Runs a well event screen that thanks the player by the surname stored in preferences, then
 * grants an item when the next button is first pressed. That first press inserts the item once per
 * building counted, shows the result in the text view and in a themed dialog with the item's
 * image, plays a sound if music is on, records a village history entry and reveals the share
 * buttons. The second press opens the village screen and finishes. The scene counter and
 * treasureMap are shared between the next listener and the share listeners. The share buttons get
 * their listeners only during the first press, so treasureMap is already set when they run.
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
import android.media.MediaPlayer.OnCompletionListener;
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

/**
 * 村の井戸から村人がアイテムを届けるイベントのアクティビティです。<br>
 * 
 *
 */
public class WellActivity extends TemplateGameMainActivity {
	
	/** 名字世界データ */
	MyojiWorldData myojiWorldData;
	
	/** データベース */
	SQLiteDatabase myojiWorldDataDb;
	
	/** 名字世界ユーザデータ */
	MyojiWorldUserData myojiWorldUserData;
	
	/** データベース */
	SQLiteDatabase myojiWorldUserDataDb;

	/** 名字 */
	String myoji;
	
	/** 宝物マップ */
	Map treasureMap;

	/** シーン */
	int scene;
	
	/** 順位 */
	int rank;
	
	/** 効果音 */
	MediaPlayer shortSound2;
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.well);

		// Both data objects are fetched with this activity and its assets; the user data is
		// written to later by the next listener.
		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());

		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		
		// Starting at 1 makes the first tap take the reward branch; any other value leads to the
		// village screen.
		scene = 1;
		
    	// Media Player生成
    	try {
    		// The sound is looked up by name at runtime, so creation can fail and leave
    		// shortSound2 null, which later code checks.
    		shortSound2 = MediaPlayer.create(this.getApplicationContext(), getResources().getIdentifier("jump09", "raw", this.getPackageName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The same preferences file is read again in the listeners; with no stored surname the
		// greeting begins directly with the honorific.
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		((TextView)findViewById(R.id.commentsTextView)).setText(prefs.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印として村の井戸で汲んだ水をお持ちしました。");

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
		// The player's resources are freed here only, and the null check covers a failed creation
		// in onCreate.
		super.onDestroy();
		if (shortSound2 != null) {
			shortSound2.release();
		}
	}

	/** 次へリスナ */
	OnClickListener nextListener = new View.OnClickListener() {
		// Scene is read first and incremented at the end, so a tap at scene 1 moves to 2 and the
		// next tap takes the navigation branch.
		public void onClick(View v) {
			
			Button nextButton = (Button)findViewById(R.id.nextButton);
			
			if(scene == 1){

				// 宝箱を取得
				treasureMap = myojiWorldData.getItem(343);
				
				// 井戸の数だけアイテムを付与
				for (int i = 0; i < myojiWorldUserData.getBuildingCount(188); i++) {
					// The loop bound is read on each pass; a count of 3 inserts the same item map
					// three times, while a count of 0 inserts nothing but the message below is
					// still shown.
					myojiWorldUserData.insertItem(treasureMap);
				}
				
				((TextView)findViewById(R.id.commentsTextView)).setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
				// The new label marks the switch to the closing step taken on the next tap.
				nextButton.setText("OK");
				
		        ((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
				
				((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
				((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
				((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);
				

				// 結果表示のダイアログの表示
				
				// テーマを適用させるためコンテキストラッパーを介してダイアログを生成
				final Context context = new ContextThemeWrapper(WellActivity.this,  R.style.MyDialogTheme);
		
				// ダイアログの生成
				final Dialog dialog = new Dialog(context);
		
		        // レイアウトxmlファイルからviewを生成
		        dialog.setContentView(R.layout.result_dialog);
		        
		        // The dialog's own title is cleared, and the layout's title view is filled
		        // instead.
		        dialog.setTitle(null);
				
				// Layoutのタイトル
				String title = "";
				
				((TextView)dialog.findViewById(R.id.titleTextView)).setText(title);
				
				((TextView)dialog.findViewById(R.id.messageTextView)).setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
				
				// Any failure while loading the image is swallowed, leaving the dialog without a
				// picture.
				try {
					
					String path = "";
					// The item kind picks the asset folder, with kinds 2 and 3 sharing one: kind
					// "3" with image "x.png" opens "item/2/x.png". An unlisted kind leaves the
					// path empty, so the name is looked up at the asset root.
					if (treasureMap.get("item_kind").toString().equals("1")){
						path = "item/1/";
					}else if(treasureMap.get("item_kind").toString().equals("2") 
								|| treasureMap.get("item_kind").toString().equals("3")){
						path = "item/2/";
					}else if (treasureMap.get("item_kind").toString().equals("4")){
						path = "item/4/";
					}else if (treasureMap.get("item_kind").toString().equals("5")){
						path = "item/5/";
					}else if (treasureMap.get("item_kind").toString().equals("6")){
						path = "item/6/";
					}
					
					InputStream in = getResources().getAssets().open(path + (treasureMap.get("item_image")).toString());
					Bitmap bmp = BitmapFactory.decodeStream(in);
					SoftReference<Bitmap> buf = new SoftReference<Bitmap>(bmp);
					((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap(buf.get());
					in.close();
					
				} catch (Exception e) {
				}
				
		        // OK only closes the dialog; the activity stays at scene 2 until the next button
		        // is pressed again.
		        dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		dialog.dismiss();
		        	}
		        });

		        // ダイアログを表示
		        dialog.show();

				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		        
				// マナーモードの取得	
				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
				// Sound plays only when the player exists and the "music" setting equals "1"; an
				// unset value defaults to "1", so sound is on by default.
				if ((shortSound2 != null) && (prefs.getString("music", "1").equals("1"))) {
					shortSound2.start();				
					// The completion callback does nothing, and the player is kept for reuse until
					// onDestroy.
					shortSound2.setOnCompletionListener(
						new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {

							}
						}
					);
				} 
				
				// The history entry repeats the on-screen message and passes the second argument
				// exactly as given.
				myojiWorldUserData.insertVillageHistory("村人から" + treasureMap.get("item_name") + "をもらいました！", "28");
			
			}else{
				// 村画面へのインテントの作成
				Intent intent = new Intent(WellActivity.this, VillageActivity.class);
				
				// 村画面の起動
				startActivity(intent);

				// このactivityを終了
				finish();
			}
			
			// The increment also runs after finish() in the navigation branch.
			scene++;
		}
	};
	
	/** ツイートリスナ */
	OnClickListener tweetListener = new View.OnClickListener() {
		// The tweet text is built from treasureMap, which was set in scene 1 before this listener
		// was attached.
		public void onClick(View v) {
			try{

				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				String str;
				
				str = "【世界村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ "
						+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld "
						+ "#世界村";
				
				// The message is URL-encoded as UTF-8 and placed in the text parameter of a web
				// URL, opened with ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, 
					    Uri.parse("https://twitter.com/intent/tweet?text=" 
					    		+ URLEncoder.encode(str, "utf-8")));
				// These flags open the share screen in its own task, apart from this activity's
				// task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	};
	
	/** フェイスブックリスナ */
	OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				String str;
				
				str = "【世界村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ "
						+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";

				String app_id = "YOUR_FACEBOOK_APP_ID";
				// The link is kept in already percent-encoded form, while the description is
				// encoded at runtime below.
				String link = "https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld";
				String display = "popup";
				String description = URLEncoder.encode(str, "utf-8");
				String redirect_uri = "https://village.example";

				// The query is joined by plain concatenation, so app_id, display and redirect_uri
				// go in without further encoding.
				Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/dialog/feed?app_id=" + app_id
					+ "&display=" + display  
					+ "&description=" + description
					+ "&link=" + link
					+ "&redirect_uri=" + redirect_uri
				));			
				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);	
				
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	};
	
	/** LINEリスナ */
	OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{

				PackageManager manager=getPackageManager(); 

				try{

				// LINEがインストールされているか確認
				manager.getApplicationInfo("jp.naver.line.android", 0);
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	
				String str;

				str = "【世界村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ "
							+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
					
				// URLEncoder turns spaces into "+", which is swapped for "%20"; "a b" becomes
				// "a+b" and then "a%20b".
				Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(str, "utf-8").replace("+", "%20"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

				}catch(NameNotFoundException e){

					// The alert uses the same dialog theme as the result dialog, applied through a
					// wrapped context.
					final Context context = new ContextThemeWrapper(WellActivity.this,  R.style.MyDialogTheme);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
					Dialog dialog = null;
							
			        alertDialog.setTitle("");
			        alertDialog.setMessage("LINEがインストールされていません");
			        // A null listener lets the button simply close the alert.
			        alertDialog.setPositiveButton("OK", null);
		 			dialog = alertDialog.show();
		 			// Touches outside the alert do not close it; OK or the back key does.
		 			dialog.setCanceledOnTouchOutside(false);
				}
		
			} catch (Exception e) {
				// Errors other than a missing app, such as encoding failures, are only logged.
				e.printStackTrace();
			}
		}
	};

}
