/*
 * Runs a two-step event screen in which a railway company gives the player an item. The first tap
 * on the next button loads item 346, adds it to the user's items, and shows a dialog with the
 * item's image. The same tap also plays a sound if music is on, reveals the share buttons and logs
 * a village history entry. The second tap returns to VillageActivity. The scene counter drives
 * these steps. treasureMap is filled on the first tap, and the share listeners that read it are
 * attached only after that.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * 鉄道会社がやってくるイベント画面(鉄道会社の株券をもらう)
 */
public class RailwayActivity extends TemplateGameMainActivity {

	MyojiWorldData myojiWorldData;
	MyojiWorldUserData myojiWorldUserData;
	/**
	 * Item given in scene 1; the share texts and the dialog read its item_name, and the dialog
	 * reads item_kind and item_image.
	 */
	Map treasureMap;
	/**
	 * Set to 1 before the first tap and raised after every tap, so any value other than 1 sends
	 * the player back to the village.
	 */
	int scene;
	/**
	 * Effect sound; it stays null if creation fails, and every use checks for null first.
	 */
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
			// Looks up the raw resource by name; any exception is caught, so the screen still
			// opens without the sound.
			shortSound2 =  MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("jump09", "raw", getPackageName()));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		//preferences値の取得
		SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		//文字設定
		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		// The greeting uses the surname stored in preferences, which is empty if none was saved.
		commentsTextView.setText("本日は" + prefs.getString("myoji", "") + "村に鉄道を敷設したいと思い参りました。");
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
		// Frees the player's resources when the screen goes away; the null check covers a failed
		// create.
		if (shortSound2 != null) {
			shortSound2.release();
		}
	}

	//次へ行くリスナー
	View.OnClickListener nextListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			Button nextButton = (Button)findViewById(R.id.nextButton);
			// The first tap grants the item, and every later tap leaves the screen.
			if(scene == 1){
				//鉄道会社から株券をもらう
				treasureMap = myojiWorldData.getItem(346);
				myojiWorldUserData.insertItem(treasureMap);

				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("鉄道会社から" + treasureMap.get("item_name") + "をもらいました！");
				nextButton.setText("OK");

				//ソーシャル機能を表示
		        TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
		        // The share row becomes visible only once the item is granted, so its listeners
		        // never see a null treasureMap.
		        tableLayout.setVisibility(View.VISIBLE);
				//ソーシャルのリスナーを設定
				Button twitterButton = (Button)findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				//アイテム獲得のダイアログ
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(RailwayActivity.this, R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
				TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
				titleTextView.setText("");
				TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
				messageTextView.setText("鉄道会社から" + treasureMap.get("item_name") + "をもらいました！");
				ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);

				//画像を持ってくる
				try{
					InputStream is;
					String tmpImagePath = "";

					// Picks the asset folder from item_kind, and kinds 2 and 3 share item/2/. For
					// example, kind "3" with image "x.png" opens "item/2/x.png". A kind outside 1
					// to 6 leaves the prefix empty, so the file is opened from the asset root.
					if(treasureMap.get("item_kind").toString().equals("1")){tmpImagePath = "item/1/";}
					else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")){tmpImagePath = "item/2/";}
					else if(treasureMap.get("item_kind").toString().equals("4")){tmpImagePath = "item/4/";}
					else if(treasureMap.get("item_kind").toString().equals("5")){tmpImagePath = "item/5/";}
					else if(treasureMap.get("item_kind").toString().equals("6")){tmpImagePath = "item/6/";}
					is = getResources().getAssets().open(tmpImagePath + treasureMap.get("item_image").toString());

					Bitmap bitmap = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> ref_image= new SoftReference<Bitmap>(bitmap);
					imageView.setImageBitmap(ref_image.get());
					// If opening or decoding fails, the dialog shows no image but still opens.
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
		        SharedPreferences prefs = RailwayActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				if(shortSound2 != null){
					// The music preference defaults to "1", so the sound plays unless the player
					// has set it to something else.
					if(prefs.getString("music", "1").equals("1")){
						shortSound2.start();
						shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						    public void onCompletion(MediaPlayer mp) {}});
					}
				}

				//村の履歴を追加
				myojiWorldUserData.insertVillageHistory("鉄道会社から" + treasureMap.get("item_name") + "をもらいました！", "26");
			}
			else{
				//履歴をクリアし新規Activity起動
				Intent intent = new Intent(RailwayActivity.this, VillageActivity.class);
				// If VillageActivity is already on the back stack, CLEAR_TOP removes the screens
				// above it; finish also removes this one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			// Runs after both branches, so only the very first tap takes the scene 1 path.
			scene++;
		}
	};

	//Tweetボタン　リスナー
	View.OnClickListener tweetListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				// The text is URL-encoded as UTF-8 into the tweet intent's query, and the view
				// intent opens the URL in whatever handles it.
				String tweetText = "【世界村を作ろう】鉄道会社から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #世界村";
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://twitter.com/intent/tweet?" + "text=" + URLEncoder.encode(tweetText,"utf-8")));
				
			    // The share screen starts in its own task, separate from the game's back stack.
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
				String tweetText = "【世界村を作ろう】鉄道会社から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
			    // The description is encoded at run time, while the store link is already
			    // percent-encoded in the literal.
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(tweetText, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld&redirect_uri=https://railway.example"));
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
					// getApplicationInfo throws NameNotFoundException when the package is missing,
					// which leads to the notice and an early return instead of a dead link.
					packageManager.getApplicationInfo("jp.naver.line.android", 0);
				}
				catch(PackageManager.NameNotFoundException e1){
					final AlertDialog.Builder alertDlg = new AlertDialog.Builder(new ContextThemeWrapper(RailwayActivity.this, R.style.MyDialogTheme));
					alertDlg.setTitle("");
					alertDlg.setMessage("LINEがインストールされていません");
					alertDlg.setPositiveButton("OK", null);
					AlertDialog alertDialog = alertDlg.show();
					// The notice can only be closed with its OK button.
					alertDialog.setCanceledOnTouchOutside(false);
					return;
				}

				String tweetText = "【世界村を作ろう】鉄道会社から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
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
