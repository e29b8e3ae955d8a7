/*
 * Runs a two-step gift screen in which a villager brings an item. The first Next click draws a
 * random item from the game data, adds one copy to the user's items, and announces it in the text
 * and in a result dialog with its asset image. It then may play a sound and logs a village-history
 * entry. The second click returns to VillageActivity. The scene counter drives these steps, and
 * treasureMap, set in step one, is read by the Twitter, Facebook and LINE share listeners, which
 * are attached only in that same step.
 */
package net.obdefen.myojiWorld;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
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

public class VillagerActivity extends TemplateGameMainActivity {

	 MyojiWorldData myojiWorldData;
	 SQLiteDatabase myojiWorldDataDb;
	 MyojiWorldUserData myojiWorldUserData;
	 SQLiteDatabase myojiWorldUserDataDb;
	 MediaPlayer shortSound2;
	 /**
	  * Step counter for nextListener: 1 means no item has been drawn yet, and any later value
	  * makes the next click leave for the village.
	  */
	 int scene;

	 //画面更新系
	 int rank;
	 /**
	  * Row of the drawn item, read through keys such as item_name, item_kind and item_image. It
	  * stays null until the first Next click, and the share buttons only get listeners in that
	  * same click, so those listeners never see it unset.
	  */
	 Map treasureMap;
	 String myoji;

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.villager);

	  myojiWorldData = MyojiWorldData.getInstance(
	    this, getResources().getAssets());
	  myojiWorldUserData = MyojiWorldUserData.getInstance(
	    this, getResources().getAssets());

	  Button nextButton = (Button) findViewById(R.id.nextButton);
	   nextButton.setOnClickListener(nextListener);


	  scene = 1;


	  try {
		  // MediaPlayer.create returns null when the player cannot be built, and an exception here
		  // is only logged, so shortSound2 is null-checked wherever it is used.
		  shortSound2 = MediaPlayer.create(getApplicationContext(),
				  getResources().getIdentifier("jump09",
						  "raw", getPackageName()));
		 } catch (Exception e) {
		  e.printStackTrace();
		 }


	  //設定取得
	     SharedPreferences prefs = getSharedPreferences(
	   		 getText(R.string.prefs_name).toString(),
	   		 Activity.MODE_PRIVATE
	   		 );

	   	TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
	   	// The saved myoji preference is put in front of the greeting; if it was never saved, the
	   	// default empty string leaves the name out.
	   	commentsTextView.setText(
	   			prefs.getString("myoji", "")+"さま。いつも村の運営ありがとうございます。日頃の感謝の印としてこんなものを持ってまいりました。"
	   			);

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
	  super.onDestroy();
	  // Releases the player's native resources, unless creation failed in onCreate.
	  if (shortSound2 != null) {
		  shortSound2.release();
	  }
	 }

	 //次へボタンクリック時の動作
	 OnClickListener nextListener = new OnClickListener(){
	   public void onClick(View v){

		  //OKボタン取得
		   Button okButton = (Button) findViewById(R.id.nextButton);

		   // The first click draws and awards the item; every later click takes the else branch.
		   if (scene == 1){

			   //アイテムを変数にセットする（DBから取得）

			   int r = (int)(Math.random()*32) + 196;

			   // The id falls in 196..227: Math.random() times 32 truncates to 0..31, so 0.25
			   // gives 8.0, then 8, and item 204 is fetched.
			   treasureMap = myojiWorldData.getItem(r);

			   //アイテム追加
			   myojiWorldUserData.insertItem(treasureMap);

			   TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
			   commentsTextView.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
			   // Relabels Next as OK; scene is past 1 after this click, so the next press returns
			   // to the village.
			   okButton.setText("OK");

				//テーブルレイアウトの表示
		     	TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
		     	tableLayout.setVisibility (View.VISIBLE);

				//ツイートボタン設定
				Button twitterButton = (Button) findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);
				//Facebookボタン設定
				Button facebookButton = (Button) findViewById(R.id.facebookButton);
		        facebookButton.setOnClickListener(facebookListener);
				//LINEボタン設定
				Button lineButton = (Button) findViewById(R.id.lineButton);
		        lineButton.setOnClickListener(lineListener);


		        //結果ダイアログの表示
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(VillagerActivity.this,R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);

				TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
				titleTextView.setText("");

				TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
				messageTextView.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");

				//アイテム画像の参照
				  String fullPath = "";
				  // A missing asset, a null column or a failed open lands in the empty catch, and
				  // the dialog is then shown without an image.
				  try {
					  // Kinds 2 and 3 share the item/2/ folder, so kind 2 with image b.png opens
					  // item/2/b.png. An unlisted kind keeps an empty prefix, so the path is
					  // item_image alone.
					  if (treasureMap.get("item_kind").toString().equals("1")) {
						  fullPath = "item/1/";
					  } else if (
							  treasureMap.get("item_kind").toString().equals("2")
							  || treasureMap.get("item_kind").toString().equals("3")
							  ) {
						  fullPath = "item/2/";
					  } else if (treasureMap.get("item_kind").toString().equals("4")) {
						  fullPath = "item/4/";
					  } else if (treasureMap.get("item_kind").toString().equals("5")) {
						  fullPath = "item/5/";
					  } else if (treasureMap.get("item_kind").toString().equals("6")) {
						  fullPath = "item/6/";
					  }
					  fullPath += treasureMap.get("item_image").toString();

					  AssetManager as = getResources().getAssets();

					  InputStream is = as.open(fullPath);
					  Bitmap bmImg = BitmapFactory.decodeStream(is);
					  // bmImg still holds a strong reference here, so get() below returns the
					  // decoded bitmap.
					  SoftReference<Bitmap> myBitmap = new SoftReference<Bitmap>(bmImg);

							ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
							imageView.setImageBitmap(myBitmap.get());
							is.close();
				  } catch (Exception e) {

				  }

				Button OKButton = (Button) resultDialog.findViewById(R.id.okButton);
		     	OKButton.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						resultDialog.dismiss();
					}
					});

		     	resultDialog.show();

		        //効果音の再生（設定がONの場合のみ）
			     SharedPreferences prefs = getSharedPreferences(
			    		 getText(R.string.prefs_name).toString(),
			    		 Activity.MODE_PRIVATE
			    		 );

			     //マナーモードの取得（結果は使用しない）
			     AudioManager aManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			     aManager.getRingerMode();

			     //音楽再生の設定がONの場合のみ効果音を再生する
			     if (
			    		 (shortSound2 != null)
			    		 &&(prefs.getString("music", "1").equals("1"))
			    		 ){
							//再生
							 shortSound2.start();
								// The sound plays only when the player exists and the music
								// preference is "1", which is also the default when unset. The
								// empty completion listener keeps the player until onDestroy
								// releases it.
								shortSound2.setOnCompletionListener(new OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer m) {
									}
								});
			     }

			   //村の歴史の追加
			   myojiWorldUserData.insertVillageHistory("村人から" + treasureMap.get("item_name") + "をもらいました！", "15");

		   }else{
			   //村へ戻る
			   Intent intent = new Intent(VillagerActivity.this,VillageActivity.class);
			   // Finishing after starting the village screen drops this screen from the back
			   // stack.
			   startActivity(intent);
			   finish();
		   }

		   // Runs after both branches, so scene is 2 after the first click and never returns to 1.
		   scene += 1;
	   }
	 };

	 //ツイートボタンクリック時の動作
	 OnClickListener tweetListener = new OnClickListener() {
		 public void onClick(View v) {
		  try{
		   //ユーザーデータのインスタンス呼び出し
		   SharedPreferences prefs = getSharedPreferences(
		     getText(R.string.prefs_name).toString(),
		     Activity.MODE_PRIVATE
		     );

		   String message = "【世界村を作ろう】村人から"+treasureMap.get("item_name")+"をもらいました！"
		     + " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld"
		     + " #世界村";

		    // The message is UTF-8 form-encoded as the value of the text query parameter.
		    String tmpstr = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message,"utf-8");
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tmpstr));
			// NEW_TASK together with MULTIPLE_TASK opens the viewer in a task of its own.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);

		  } catch (Exception e){
		   e.printStackTrace();
		  }
		 }
		};

	//Facebookボタン
	OnClickListener facebookListener = new OnClickListener() {
		public void onClick(View v) {

		 try{
		   //ユーザーデータのインスタンス呼び出し
		   SharedPreferences prefs = getSharedPreferences(
		     getText(R.string.prefs_name).toString(),
		     Activity.MODE_PRIVATE
		     );

			String message = "【世界村を作ろう】村人から"+treasureMap.get("item_name")+"をもらいました！"
			+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld"
		     +" ";
		    // description and link are form-encoded, while redirect_uri is appended unchanged.
		    String tmpstr = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID" + "&display=popup"
		        + "&description=" + URLEncoder.encode(message,"utf-8")
		        + "&link=" + URLEncoder.encode("https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld","utf-8")
		        + "&redirect_uri=" + "https://village-app.example";

		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tmpstr));
			  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			  startActivity(intent);
		  }
		   catch(Exception e)
		   {
		    e.printStackTrace();
		   }
		}
	};

	    //LINEボタンクリック時の動作
	    OnClickListener lineListener = new OnClickListener() {
	     public void onClick(View v) {
	      try{
	       PackageManager pm = getPackageManager();
	          try {
	              // Throws NameNotFoundException when the LINE package is absent, which skips the
	              // launch and shows the alert below.
	              pm.getApplicationInfo("jp.naver.line.android", 0);

	                 //ユーザーデータのインスタンス呼び出し
	                 SharedPreferences prefs = getSharedPreferences(
	                   getText(R.string.prefs_name).toString(),
	                   Activity.MODE_PRIVATE
	                   );

	                 String sendText = URLEncoder.encode(
	               		"【世界村を作ろう】村人から"+treasureMap.get("item_name")+"をもらいました！"
	                   + " https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld" + " ","utf-8").replace("+", "%20");
	                   Uri lineUri = Uri.parse("line://msg/text/"+sendText);


	    	    Intent intent = new Intent(Intent.ACTION_VIEW, lineUri);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    		startActivity(intent);


	          } catch (NameNotFoundException e) {
	                AlertDialog.Builder alertDlg = new AlertDialog.Builder(new ContextThemeWrapper(VillagerActivity.this,R.style.MyDialogTheme));
	                alertDlg.setTitle("");
	                alertDlg.setMessage("LINEがインストールされていません");
	                alertDlg.setPositiveButton(
	                  "OK",
	                  null);
	                // Touches outside the alert do not close it.
	                alertDlg.show().setCanceledOnTouchOutside(false);


	          }

	      } catch (Exception e){
	       // Other failures, such as no app handling the intent, are only logged.
	       e.printStackTrace();
	      }
	     }
	    };

}
