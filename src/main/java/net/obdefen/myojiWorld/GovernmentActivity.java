/*
 * Shows the player's promotion to a new office: each launch raises the stored office rank by one,
 * builds the office title and logs it, then a two-step Next button first announces the appointment
 * and then returns to the village screen. At rank 7 the first announcement also grants a
 * prefecture-specific item in a dialog, followed by an explanation alert. Share buttons for
 * Twitter, Facebook and LINE become visible after the announcement, and all of them reuse
 * officeRankName. The scene counter and officeRankName are the state the click listeners share
 * with onCreate.
 */
package net.obdefen.myojiWorld;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

public class GovernmentActivity extends TemplateGameMainActivity {

	/**
	 * Step of the Next button flow: 1 means the appointment is not yet announced; any later value
	 * leaves for the village.
	 */
	int scene;
	/**
	 * Title built in onCreate and reused by the Next and share listeners, so onCreate must run
	 * before any click.
	 */
	String officeRankName = "";

	/**
	 * Sound played on the announcement; released in onDestroy.
	 */
	MediaPlayer shortSoundWin;

	MyojiWorldData myojiWorldData;
	MyojiWorldUserData myojiWorldUserData;

	SQLiteDatabase myojiWorldDataDb;
	SQLiteDatabase myojiWorldUserDataDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.government);

		myojiWorldData = MyojiWorldData.getInstance(this, getResources()
				.getAssets());
		myojiWorldUserData = MyojiWorldUserData.getInstance(this,
				getResources().getAssets());

		shortSoundWin = MediaPlayer.create(this, R.raw.correct_answer2);

		Button nextButton = (Button) this.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		scene = 1;

		SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name)
				.toString(), Activity.MODE_PRIVATE);
		Editor edit = sp.edit();

		// Index 0 is empty so the stored prefecture code (1 to 47) indexes the name directly.
		String prefectureNames[] = {"", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県",
				"茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県",
				"石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府",
				"大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県",
				"香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県",
				"沖縄県"};

		// Stored as a string code, parsed to an int wherever it is used as an index.
		String prefecture = sp.getString("prefecture", "1");

		// A missing key counts as 0, so a first visit gives rank 1.
		int rank = 0;
		if(sp.getInt("officeRank", 0) != 0){
			rank = sp.getInt("officeRank", 0);
		} else {
			rank = 0;
		}
		// Every creation of this screen promotes by one and commits at once, so recreating the
		// activity promotes again.
		rank++;
		edit.putInt("officeRank", rank);
		edit.commit();

		// Ranks 1 to 6 are national titles logged with prefecture "0"; from 7 up the title gets
		// the prefecture's name in front, e.g. code "13" gives "東京都" plus the rank-7 title.
		if(rank < 7){
			officeRankName = myojiWorldData.getByRank(rank);
			myojiWorldUserData.insertOfficeRankHistory(officeRankName, "0", rank);
		} else {
			officeRankName = prefectureNames[Integer.parseInt(prefecture)] + myojiWorldData.getByRank(rank);
			myojiWorldUserData.insertOfficeRankHistory(officeRankName, prefecture, rank);
		}
		((TextView)this.findViewById(R.id.commentsTextView)).setText("立派な村ですね。" + '\n' + sp.getString("myoji", "") +"村の長であるあなたが" + officeRankName + "に任命されることになりました。");

	}
	OnClickListener nextListener = new OnClickListener(){
		public void onClick(View v){

			Button button = (Button) GovernmentActivity.this.findViewById(R.id.nextButton);

			// First press announces and reveals the share buttons; the scene++ at the end makes
			// the next press leave.
			if(scene == 1){
				((TextView)GovernmentActivity.this.findViewById(R.id.commentsTextView)).setText("「" + officeRankName + "」に任命されました！");
				button.setText("OK");

				((TableLayout)GovernmentActivity.this.findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
				((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
				((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);

				// Rank is re-read from preferences, where onCreate already stored the incremented
				// value.
				SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				int officeRank = 0;
				if(sp.getInt("officeRank", 0) != 0){
					officeRank = sp.getInt("officeRank", 0);
				}
				// Exactly 7 is the first prefecture-level rank, so the item and explanation appear
				// only on that promotion.
				if(officeRank == 7){
					// The item id is offset by the prefecture code, e.g. code "13" gives item 295.
					Map<String, Object> item = myojiWorldData.getItem(282 + Integer.parseInt(sp.getString("prefecture", "1")));
					myojiWorldUserData.insertItem(item);

					final Dialog dialog = new Dialog(new ContextThemeWrapper(GovernmentActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);

					((TextView)dialog.findViewById(R.id.titleTextView)).setText("");
					((TextView)dialog.findViewById(R.id.messageTextView)).setText("「" + officeRankName + "」に任命され、" + item.get("item_name").toString() + "を手に入れました！");

					String path = "";
					try {
						// Kinds 2 and 3 share one folder; a kind outside 1 to 6 leaves the path
						// empty, so the image is looked up at the asset root.
						if(item.get("item_kind").toString().equals("1")){
							path = "item/1/";
						} else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
							path = "item/2/";
						} else if(item.get("item_kind").toString().equals("4")){
							path = "item/4/";
						} else if(item.get("item_kind").toString().equals("5")){
							path = "item/5/";
						} else if(item.get("item_kind").toString().equals("6")){
							path = "item/6/";
						}
						InputStream in = getResources().getAssets().open(path + item.get("item_image").toString());
						Bitmap image = BitmapFactory.decodeStream(in);
						SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(image);
						((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap(softRef.get());
						in.close();
					} catch (Exception e){}

					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The explanation alert appears only after the item dialog is closed,
							// and it cannot be dismissed by tapping outside it.
							dialog.dismiss();

							(new AlertDialog.Builder(new ContextThemeWrapper(GovernmentActivity.this, R.style.MyDialogTheme)))
									.setCancelable(false)
									.setTitle("知事に任命されました")
									.setMessage("知事になると、選挙や交渉によって隣接した都道府県を従えていくことができます。選挙に勝つと、各地のランドマークを手に入れることができます。選挙アイテムを購入・装備し選挙の準備を始めましょう。準備が整ったら日本地図のアイコンを選んでみてください。\n目指すは総理大臣！")
									.setNegativeButton("OK", null)
										.show()
											.setCanceledOnTouchOutside(false);
						}
					});

					dialog.show();

					// Both branches log to the village history under the same code "13"; only the
					// message differs.
					myojiWorldUserData.insertVillageHistory("「" + officeRankName + "」に任命され、" + item.get("item_name").toString() + "を手に入れました！", "13");
				} else {
					myojiWorldUserData.insertVillageHistory("「" + officeRankName + "」に任命されました！", "13");
				}

				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int mode = audioManager.getRingerMode();
				// Preference defaults to "1", so the sound plays unless the player turned it off.
				if(sp.getString("music", "1").equals("1")){
					shortSoundWin.start();
					shortSoundWin.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
						}
					});
				}

			} else {
				// Second press: open the village screen and finish this one, so Back does not
				// return here.
				Intent intent = new Intent(GovernmentActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}

			scene ++;

		}
	};
	OnClickListener tweetListener = new OnClickListener(){
		public void onClick(View v){
			try{
				SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				String text = "【世界村を作ろう】「" + officeRankName + "」に任命されました https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #世界村";
				// The text is UTF-8 URL-encoded into the tweet-intent query; the link is opened by
				// whatever app handles the URL.
				String shareUrl = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "utf-8");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
				// The share target starts in its own new task instead of on top of the game.
				intent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	OnClickListener facebookListener = new OnClickListener(){
		public void onClick(View v){
			try{
				SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				String text = "【世界村を作ろう】「" + officeRankName + "」に任命されました https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
				// The share text goes into the description parameter; the store link is passed
				// already percent-encoded.
				String shareUrl = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(text, "utf-8") +
						"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld&redirect_uri=https://sample-site.example";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
				intent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	OnClickListener lineListener = new OnClickListener(){
		public void onClick(View v){
			try{
				PackageManager pm = getPackageManager();
				int flag = 0;
				try{
					// Throws NameNotFoundException when LINE is not installed, which leads to the
					// alert below instead of a broken intent.
					pm.getApplicationInfo("jp.naver.line.android", flag);
					SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
					String text = "【世界村を作ろう】「" + officeRankName + "」に任命されました https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
					String shareUrl = "line://msg/text/" + URLEncoder.encode(text, "utf-8").replace("+", "%20");
					Uri uri = Uri.parse(shareUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}catch (NameNotFoundException ex){
					(new AlertDialog.Builder(new ContextThemeWrapper(GovernmentActivity.this, R.style.MyDialogTheme)))
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
						.show()
							.setCanceledOnTouchOutside(false);
				}

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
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
		// Guarded because MediaPlayer.create returns null when the sound cannot be loaded.
		if (shortSoundWin != null) {
			shortSoundWin.release();
		}
	}

}
