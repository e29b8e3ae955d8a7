/*
 * Plays a short ending sequence once peace is reached. On creation it stores office rank 19 in the
 * preferences and records it in the user-data history. Each press of the next button then advances
 * a scene counter that swaps the picture and the villager comment. The third press also shows
 * share buttons for Twitter, Facebook and LINE and writes a village diary entry, and the fourth
 * opens VillageActivity and closes this screen. Each share listener builds a URL with encoded text
 * and hands it to an ACTION_VIEW intent.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;

public class GameOverActivity extends TemplateGameMainActivity {

	MyojiWorldData myojiWorldData;
	SQLiteDatabase myojiWorldDataDb;
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldUserDataDb;

	/**
	 * Scene shown on the next button press: values 1 to 3 select a picture and comment, and any
	 * later value leaves the screen.
	 */
	int scene;  //シーン

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game_over);

		//DB取得
		myojiWorldData = MyojiWorldData.getInstance(GameOverActivity.this, getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();
		myojiWorldUserData = MyojiWorldUserData.getInstance(GameOverActivity.this, getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

		// Without this the field would stay 0, so the first press would fall to the last branch
		// and leave at once.
		scene = 1;

		//officeRankを設定
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The 19 stored here must match the 19 passed to getByRank and insertOfficeRankHistory
		// below, so the saved rank, its name and the history row agree. This runs on every
		// creation of the activity, and each creation adds another history row.
		editor.putInt("officeRank", 19);
		// commit writes synchronously, so the rank is saved before the history insert runs.
		editor.commit();
		String officeName = myojiWorldData.getByRank(19);
		myojiWorldUserData.insertOfficeRankHistory(officeName, "0", 19);

		//次へボタンが押下された
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	//次へボタンが押下された
	View.OnClickListener nextListener = new View.OnClickListener() {

		public void onClick(View v) {

			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			//ボタン
			Button nextButton = (Button)findViewById(R.id.nextButton);
			//村民からのコメント
			TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);

			// Each branch shows the current scene, and the increment after the branches prepares
			// the next one. Press 1 shows scene 1, press 3 shows scene 3, and press 4 reaches the
			// last branch.
			if (scene == 1) {

				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				// A missing "sex" key reads as "0", so the man picture is the default.
				if (prefs.getString("sex", "0").equals("0")) {
					imageView.setImageResource(R.drawable.game_over2_man);
				} else {
					imageView.setImageResource(R.drawable.game_over2_woman);
				}

				commentsTextView.setText("世界中の人たちとともに、この平和を維持していかなくてはいけません。");

			} else if (scene == 2) {

				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.game_over3);

				commentsTextView.setText("あなたのおかげで、人々が喜ぶ、暮らしやすい世界を取り戻すことができました。");

			} else if (scene == 3) {

				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.game_over4);

				// The button is renamed here because the next press leaves the screen.
				nextButton.setText("OK");
				commentsTextView.setText("さあ、次は宇宙です。\n地球を飛び出し、最高の村を宇宙にも作っていきましょう！");

				//ソーシャルボタンを表示
				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				// The table becomes visible and its listeners are attached in the same step, so
				// the share buttons have no handlers before the third press.
				tableLayout.setVisibility(View.VISIBLE);
				Button twitterButton = (Button)findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				//村日記に登録
				String historyString = prefs.getString("myoji","") + "家により世界に平和が訪れました";
				// The increment that follows means this branch, and so this diary insert, runs
				// once per sequence. An empty "myoji" gives an entry with no family name.
				myojiWorldUserData.insertVillageHistory(historyString, "42");

			} else {

				// The fourth press and any later one land here. finish removes this screen, so
				// back from VillageActivity does not return to the ending.
				Intent successIntent = new Intent(GameOverActivity.this, VillageActivity.class);
				startActivity(successIntent);
				finish();

			}

			//シーン更新
			scene++;

		}
	};

	//Twitter
	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(GameOverActivity.this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// URLEncoder turns spaces into "+" and non-ASCII characters into UTF-8 percent
				// escapes, so the text fits as the value of the text query parameter.
				StringBuilder uri = new StringBuilder("https://twitter.com/intent/tweet?text=");
				uri.append(URLEncoder.encode("【世界村を作ろう】世界に平和が訪れました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #戦国村","utf-8"));
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
				// Opens the target in a new task, so it does not stack on top of this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch(Exception e) {
				// Any exception, such as no app handling the intent or an encoding error, is only
				// printed, and the press does nothing else.
				e.printStackTrace();
			}
		}
	};

	//Facebook
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(GameOverActivity.this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				StringBuilder uri = new StringBuilder("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=");
				uri.append(URLEncoder.encode("【世界村を作ろう】世界に平和が訪れました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ","utf-8"));
				// The link value is appended already percent-encoded rather than passed through
				// URLEncoder, so it is not encoded twice.
				uri.append("&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld&redirect_uri=https://village-game.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	//ライン
	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				try {
					// This lookup only checks that LINE is installed: it throws
					// NameNotFoundException when the package is absent, and its result is
					// otherwise ignored.
					pm.getApplicationInfo("jp.naver.line.android", 0);
				} catch (PackageManager.NameNotFoundException e) {
					//LINEがインストールされていない
					new AlertDialog.Builder(new ContextThemeWrapper(GameOverActivity.this, R.style.MyDialogTheme))
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
					.show().setCanceledOnTouchOutside(false);
					// Returning here skips building the intent, so nothing is launched when LINE
					// is missing.
					return;
				}

				SharedPreferences prefs = getSharedPreferences(GameOverActivity.this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				StringBuilder uri = new StringBuilder("line://msg/text/");
				// URLEncoder uses form encoding, where a space becomes "+", but in a URI path "+"
				// is not read as a space, so it is swapped for "%20". For example, "a b" encodes
				// to "a+b" and becomes "a%20b". A literal plus in the text is already "%2B" and
				// stays untouched.
				uri.append(URLEncoder.encode("【世界村を作ろう】世界に平和が訪れました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ","utf-8").replace("+", "%20"));

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	}
