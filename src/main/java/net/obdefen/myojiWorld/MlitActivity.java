/*
 * Runs a two-step scene in which the village is given a random item. onCreate loads the two data
 * singletons, prepares the jump09 sound and greets the player by the myoji stored in preferences.
 * nextListener then uses the scene counter to decide what each tap does. The first tap picks the
 * item, saves it, shows it in the text and in a dialog, plays the sound, writes a village history
 * entry and reveals the share buttons. The next tap returns to VillageActivity. treasureMap, set
 * during the first tap, is read by the Twitter, Facebook and LINE listeners to build the shared
 * message.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class MlitActivity extends TemplateGameMainActivity {

	MyojiWorldData myojiWorldData;
	MyojiWorldUserData myojiWorldUserData;
	//DB
	SQLiteDatabase myojiWorldDataDb; 
	SQLiteDatabase myojiWorldUserDataDb;
	String myoji;
	/**
	 * Item row picked on the first tap; null before then. The share buttons get their listeners
	 * only in that same step, so every share listener sees a value.
	 */
	Map treasureMap;
	int rank;
	/**
	 * 1 until the first tap and incremented after every tap, so any value other than 1 takes the
	 * exit branch.
	 */
	int scene;
	MediaPlayer shortSound2;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mlit);

		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());

		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());

		scene = 1;
		//効果音準備
		try{
			// getIdentifier returns 0 for a missing raw resource, and MediaPlayer.create returns
			// null when it cannot prepare a player, so shortSound2 may stay null; later uses check
			// for that.
			shortSound2 =  MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("jump09", "raw", getPackageName()));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		//preferences値の取得
		SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		//文字設定
		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		// The village name comes from the myoji preference, not from the myoji field.
		commentsTextView.setText("本日は" + prefs.getString("myoji", "") + "村に国道を通したいと思い参りました。");
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player exists only if creation succeeded, so release is guarded the same way as
		// playback.
		if (shortSound2 != null) {
			shortSound2.release();
		}
	}

	//次へ行くリスナー
	View.OnClickListener nextListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			Button nextButton = (Button)findViewById(R.id.nextButton);
			if(scene == 1){
				//国土交通省からアイテムをもらう
				int tmpNum = (int)(Math.random() * 11);
				treasureMap = myojiWorldData.getItem(352 + tmpNum);
				// The item is saved before anything is displayed, so it is kept even if the dialog
				// or the sound below fails.
				myojiWorldUserData.insertItem(treasureMap);

				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("国土交通省から" + treasureMap.get("item_name") + "をもらいました！");
				nextButton.setText("OK");

				//ソーシャル機能を表示
		        TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
		        // The share table is revealed only in this step, together with its listeners.
		        tableLayout.setVisibility(View.VISIBLE);
				//ソーシャルのリスナーを設定
				Button twitterButton = (Button)findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				//アイテム獲得のダイアログ
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(MlitActivity.this, R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
				TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
				titleTextView.setText("");
				TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
				messageTextView.setText("国土交通省から" + treasureMap.get("item_name") + "をもらいました！");
				ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);

				//画像を持ってくる
				try{
					InputStream is;
					String tmpImagePath = "";

					// Same asset folder mapping as the item list: kinds 2 and 3 share item/2/, and
					// an unlisted kind opens item_image from the asset root.
					if(treasureMap.get("item_kind").toString().equals("1")){tmpImagePath = "item/1/";}
					else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")){tmpImagePath = "item/2/";}
					else if(treasureMap.get("item_kind").toString().equals("4")){tmpImagePath = "item/4/";}
					else if(treasureMap.get("item_kind").toString().equals("5")){tmpImagePath = "item/5/";}
					else if(treasureMap.get("item_kind").toString().equals("6")){tmpImagePath = "item/6/";}
					is = getResources().getAssets().open(tmpImagePath + treasureMap.get("item_image").toString());

					Bitmap bitmap = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> ref_image= new SoftReference<Bitmap>(bitmap);
					imageView.setImageBitmap(ref_image.get());
					is.close();
				}
				catch(Exception e){}

				View okButton = resultDialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						resultDialog.dismiss();
					}
				});
				resultDialog.show();

		        //サウンド
		        SharedPreferences prefs = MlitActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				audioManager.getRingerMode();
				if(shortSound2 != null){
					// Sound plays unless the music preference is set to something other than "1";
					// an absent key counts as "1".
					if(prefs.getString("music", "1").equals("1")){
						shortSound2.start();
						shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						    public void onCompletion(MediaPlayer mp) {}});
					}
				}

				//村の履歴を追加
				myojiWorldUserData.insertVillageHistory("国土交通省から" + treasureMap.get("item_name") + "をもらいました！", "25");
			}
			else{
				//履歴をクリアし新規Activity起動
				Intent intent = new Intent(MlitActivity.this, VillageActivity.class);
				// If VillageActivity is already in the task, CLEAR_TOP closes the activities above
				// it and reuses it; finish() removes this screen in either case.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			// Runs after both branches, so the first tap moves the scene to 2 and the exit branch
			// handles every later tap.
			scene++;
		}
	};

	//Tweetボタン　リスナー
	View.OnClickListener tweetListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				SharedPreferences prefs = MlitActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				// The message is URL-encoded as UTF-8 and passed as the text parameter of the
				// tweet intent URL, which opens in whatever app handles the link.
				String tweetText = "【世界村を作ろう】国土交通省から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #世界村";
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://twitter.com/intent/tweet?" + "text=" + URLEncoder.encode(tweetText,"utf-8")));
				
			    // NEW_TASK together with MULTIPLE_TASK opens the share target in its own task,
			    // separate from the game's back stack.
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    startActivity(intent);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};

	//Facebookボタン　リスナー
	View.OnClickListener facebookListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				SharedPreferences prefs = MlitActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				String tweetText = "【世界村を作ろう】国土交通省から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
			    // Only the description is encoded at run time; the link parameter is written
			    // already percent-encoded.
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(tweetText, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld&redirect_uri=https://app-server.example"));
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    startActivity(intent);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};

	//LINEボタン　リスナー
	View.OnClickListener lineListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try
			{
				PackageManager packageManager = getPackageManager();
				try{
					// Checks whether the LINE package is installed: NameNotFoundException means it
					// is not, so the user gets an alert and nothing is sent.
					packageManager.getApplicationInfo("jp.naver.line.android", 0);
				}
				catch(PackageManager.NameNotFoundException e1){
					final AlertDialog.Builder alertDlg = new AlertDialog.Builder(new ContextThemeWrapper(MlitActivity.this, R.style.MyDialogTheme));
					alertDlg.setTitle("");
					alertDlg.setMessage("LINEがインストールされていません");
					alertDlg.setPositiveButton("OK", null);
					AlertDialog alertDialog = alertDlg.show();
					alertDialog.setCanceledOnTouchOutside(false);
					return;
				}

				SharedPreferences prefs = MlitActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				String tweetText = "【世界村を作ろう】国土交通省から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
				// URLEncoder turns spaces into "+", which is not read as a space in a URI path, so
				// each "+" is replaced with %20 to keep the spaces in the LINE message.
				Uri uri = Uri.parse("line://msg/text/"+URLEncoder.encode(tweetText,"utf-8").replace("+", "%20"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    startActivity(intent);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
}
