/*
 * Runs one negotiation with a country chosen on the world screen: it rolls whether an alliance
 * forms, records a success, and then either returns to the world screen or announces that a whole
 * region has been conquered. onCreate reads the country map from the intent or from saved state,
 * opens both game databases, loads a coin sound and sets the envoy image and title. The next
 * button's caption is the screen's step. Each click advances it from roll, to result, to leaving.
 * onSaveInstanceState stores the map, the caption and the roll, so a recreated screen resumes at
 * the same step. The share buttons only get listeners after a successful alliance.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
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

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Activity state lives in fields because the click listeners, the share listeners and
 * onSaveInstanceState all read the same map and roll result.
 */
public class WorldAllianceActivity extends
		TemplateGameMainActivity {

	MyojiWorldData myojiWorldData;
	SQLiteDatabase myojiWorldDataDb;
	/**
	 * The user-data helper is where every result of this screen is written: countries, histories
	 * and the region counts read when leaving.
	 */
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldUserDataDb;
	/**
	 * Country data passed from the world screen. The code reads the keys race, country_name,
	 * compatibility, country_id and area. Numeric keys are read through toString and
	 * Integer.parseInt, so they must hold integer text or the screen throws.
	 */
	Map worldMap;
	/**
	 * The sound may stay null when creation fails, so each use checks it first; it is released in
	 * onDestroy.
	 */
	MediaPlayer shortSound;
	/**
	 * The roll made in the 次へ step and read in the OK step. Because Math.random decides it, it is
	 * saved and restored rather than rolled again.
	 */
	boolean alliance = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.world_alliance);
        
        //インテントからGETデータを読み取り
        if( savedInstanceState == null || savedInstanceState.isEmpty() ){
        	if(getIntent().getExtras() != null){
	        	// On first creation the map must come from the extras; without it the screen sends
	        	// the player back to the world screen and returns before any code reads the map.
	        	if(getIntent().getExtras().get("worldMap") != null){
	        		worldMap = (Map)getIntent().getExtras().getSerializable("worldMap");
	        	}else{
	        		////ワールド表示画面に移動
					Intent intent = new Intent(WorldAllianceActivity.this, WorldActivity.class);
					startActivity(intent);
					finish();
	        		return;
	        	}
        	}
        }else{
        	// Recreation path: the map comes from what onSaveInstanceState stored.
        	worldMap = (Map)savedInstanceState.getSerializable("worldMap");
        }

        //データベース接続
        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        myojiWorldDataDb = myojiWorldData.getReadableDatabase();
        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
        myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();
        
        //サウンド定義
       	try{
            // getIdentifier yields 0 when no raw resource of that name exists, and
            // MediaPlayer.create returns null when it cannot build a player. Either way shortSound
            // ends up null, and any exception is printed and leaves it null as well.
            shortSound = MediaPlayer.create(
                getApplicationContext(),
                getResources().getIdentifier("coin05", "raw", getPackageName())
            );
         }
         catch(Exception e){
             e.printStackTrace();
        }
        
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    	SharedPreferences.Editor prefsEditor = prefs.edit();
    	
    	ImageView img = (ImageView)findViewById(R.id.imageView);
    	// The sex preference "0" picks the man images; any other value, including the missing
    	// default "", picks the woman images. A race of 1 to 3 picks the picture, and any other
    	// race leaves whatever image the layout set.
    	if(prefs.getString("sex","").equals("0")){
    		if(Integer.parseInt(worldMap.get("race").toString()) == 1){
    			img.setImageResource(R.drawable.world_alliance1_man);
    		}else if(Integer.parseInt(worldMap.get("race").toString()) == 2){
    			img.setImageResource(R.drawable.world_alliance2_man);
    		}else if(Integer.parseInt(worldMap.get("race").toString()) == 3){
    			img.setImageResource(R.drawable.world_alliance3_man);
    		}
    	}else{
    		if(Integer.parseInt(worldMap.get("race").toString()) == 1){
    			img.setImageResource(R.drawable.world_alliance1_woman);
    		}else if(Integer.parseInt(worldMap.get("race").toString()) == 2){
    			img.setImageResource(R.drawable.world_alliance2_woman);
    		}else if(Integer.parseInt(worldMap.get("race").toString()) == 3){
    			img.setImageResource(R.drawable.world_alliance3_woman);
    		}
    	}
    	
    	TextView textView = (TextView)findViewById(R.id.titleTextView);
    	// Title text: "sent an envoy to negotiate with" the country.
    	textView.setText(worldMap.get("country_name").toString() + "に交渉の使者を送りました");
		
		// The listener is attached on every creation, and the saved caption below then decides
		// which step the next click runs.
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		if( savedInstanceState != null && ! savedInstanceState.isEmpty() ){
			// The caption is the screen's step, so it and the roll are kept and a recreated
			// screen does not negotiate or record the alliance a second time.
			nextButton.setText(savedInstanceState.getString("nextButton"));
			alliance = savedInstanceState.getBoolean("alliance");
		}

    }
    
    //「次へ」ボタンのイベント定義
	View.OnClickListener nextListener = new View.OnClickListener() {
		// Dispatches on the button caption. 次へ rolls the negotiation. OK shows and records the
		// result. Any other caption, which is 戻る in practice, checks for region conquest and
		// leaves. Each branch sets the next caption, so every click moves the screen forward by
		// one step.
		public void onClick(View v) {
			//プリファレンスのデータを読み取り
			Button nextButton = (Button) findViewById(R.id.nextButton);
    		SharedPreferences prefs = getSharedPreferences(getResources().getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
    		TextView textView = (TextView)findViewById(R.id.commentsTextView);
    		
    		if(nextButton.getText().equals("次へ")){
    			int compatibility = Integer.parseInt(worldMap.get("compatibility").toString());
    			// Succeeds when integer-halved compatibility plus a random value in [0, 50)
    			// exceeds 60. With compatibility 80, the test is 40 + r > 60, so r must exceed 20,
    			// about 58% of the time. With 20 or less it can never succeed, and from 122 up it
    			// always does.
    			if((compatibility / 2) + (Math.random() * 50) > 60){
    				textView.setText(worldMap.get("country_name").toString() + ":" + "ともに手をたずさえ、この世界を良くしていきましょう！");
    				alliance = true;
    			}else{
    				alliance = false;
    				textView.setText(worldMap.get("country_name").toString() + ":" + prefs.getString("myoji", "") + "さまとは目指す方向が違うようです。申し訳ありませんがお帰りください。");
    			}
    			// Moving the caption to OK makes the next click show the outcome. Since the
    			// caption is saved, a rotation here keeps the roll instead of re-rolling.
    			nextButton.setText("OK");
    		}else if(nextButton.getText().equals("OK")){
    			if(alliance){
    				AudioManager am = (AudioManager)WorldAllianceActivity.this.getSystemService(Context.AUDIO_SERVICE);
    				am.getRingerMode();

    				// The music preference defaults to "1", so the coin sound plays unless the
    				// player has changed that setting.
    				if(shortSound != null && prefs.getString("music", "1").equals("1")){
    					shortSound.start();
    					shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							public void onCompletion(MediaPlayer mp) {
							}
	    				});
    				}
    				
    				textView.setText(worldMap.get("country_name").toString() + "との交渉が成立しました！");
    				// Stores the allied country in the user database with its id, name and area.
    				// The region counts read in the leaving step come from that same helper.
    				myojiWorldUserData.insertCountry(
    					Integer.parseInt(worldMap.get("country_id").toString()),
    					worldMap.get("country_name").toString(),
    					"3",
    					Integer.parseInt(worldMap.get("area").toString())
    				);
    				
    				((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
    				((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
    				((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
    				((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);
    				myojiWorldUserData.insertVillageHistory(worldMap.get("country_name").toString() + "との交渉が成立しました！", "39");
    			}else{
    				textView.setText(worldMap.get("country_name").toString() + "との交渉に失敗しました。");
    			}
    			// From 戻る onward, every click falls into the final branch, which leaves the
    			// screen.
    			nextButton.setText("戻る");
    		}else{
    			// Each area has a fixed number of countries: 11, 8, 9, 10, 10, 11, 9, 12, 6 and 8
    			// for areas 1 to 10. When controlled plus allied countries equal that number, the
    			// player becomes king of the region. The test is equality, so it fires only when
    			// the sum is exactly the total.
    			int area = Integer.parseInt(worldMap.get("area").toString());
    			
    			int underControllCountry = myojiWorldUserData.getUnderControllCountry(area);
    			int allianceCountry = myojiWorldUserData.getAllianceCountry(area);
    			// Example: in area 1, 7 controlled plus 4 allied makes 11, so this branch shows
    			// the East Asia dialog and sets officeRank to 9.
    			if(area == 1 && underControllCountry + allianceCountry == 11){
    				// The dialog's OK button only navigates. The preference and history writes
    				// after show() run at once, whether or not the player presses OK.
    				new AlertDialog.Builder(new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme))
    				.setTitle("東アジア")
    				.setMessage("おめでとうございます。東アジアを制圧し、東アジア王になりました。")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						Intent intent = new Intent(WorldAllianceActivity.this,WorldActivity.class);
    						// Only East Asia passes area+1, so the world screen opens on the next
    						// area; the other regions pass the same area back.
    						intent.putExtra("area", area+1);
    						startActivity(intent);
    						finish();
    					}
    				}).show().setCanceledOnTouchOutside(false);
    				// The office rank rises with the area: area n sets rank n+8, from 9 for area 1
    				// up to 18 for area 10. commit writes it synchronously before the player can
    				// leave.
    				prefsEditor.putInt("officeRank", 9);
    				prefsEditor.commit();
    				myojiWorldUserData.insertOfficeRankHistory("東アジア王", "0", 9);
    				myojiWorldUserData.insertVillageHistory("「東アジア王」に任命されました！", "13");
    			}else if(area == 2 && underControllCountry + allianceCountry == 8){
    				new AlertDialog.Builder(new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme))
    				.setTitle("オセアニア")
    				.setMessage("おめでとうございます。オセアニアを制圧し、オセアニア王になりました。")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						Intent intent = new Intent(WorldAllianceActivity.this,WorldActivity.class);
    						intent.putExtra("area", area);
    						startActivity(intent);
    						finish();
    					}
    				}).show().setCanceledOnTouchOutside(false);
    				prefsEditor.putInt("officeRank", 10);
    				prefsEditor.commit();
    				myojiWorldUserData.insertOfficeRankHistory("オセアニア王", "0", 10);
    				myojiWorldUserData.insertVillageHistory("「オセアニア王」に任命されました！", "13");
    			}else if(area == 3 && underControllCountry + allianceCountry == 9){
    				new AlertDialog.Builder(new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme))
    				.setTitle("南アジア・中央アジア")
    				.setMessage("おめでとうございます。南アジア・中央アジアを制圧し、南・中央アジア王になりました。")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						Intent intent = new Intent(WorldAllianceActivity.this,WorldActivity.class);
    						intent.putExtra("area", area);
    						startActivity(intent);
    						finish();
    					}
    				}).show().setCanceledOnTouchOutside(false);
    				prefsEditor.putInt("officeRank", 11);
    				prefsEditor.commit();
    				myojiWorldUserData.insertOfficeRankHistory("南・中央アジア王", "0", 11);
    				myojiWorldUserData.insertVillageHistory("「南・中央アジア王」に任命されました！", "13");
    			}else if(area == 4 && underControllCountry + allianceCountry == 10){
    				new AlertDialog.Builder(new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme))
    				.setTitle("中東")
    				.setMessage("おめでとうございます。中東を制圧し、中東王になりました。")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						Intent intent = new Intent(WorldAllianceActivity.this,WorldActivity.class);
    						intent.putExtra("area", area);
    						startActivity(intent);
    						finish();
    					}
    				}).show().setCanceledOnTouchOutside(false);
    				prefsEditor.putInt("officeRank", 12);
    				prefsEditor.commit();
    				myojiWorldUserData.insertOfficeRankHistory("中東王", "0", 12);
    				myojiWorldUserData.insertVillageHistory("「中東王」に任命されました！", "13");
    			}else if(area == 5 && underControllCountry + allianceCountry == 10){
    				new AlertDialog.Builder(new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme))
    				.setTitle("北アフリカ")
    				.setMessage("おめでとうございます。北アフリカを制圧し、北アフリカ王になりました。")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						Intent intent = new Intent(WorldAllianceActivity.this,WorldActivity.class);
    						intent.putExtra("area", area);
    						startActivity(intent);
    						finish();
    					}
    				}).show().setCanceledOnTouchOutside(false);
    				prefsEditor.putInt("officeRank", 13);
    				prefsEditor.commit();
    				myojiWorldUserData.insertOfficeRankHistory("北アフリカ王", "0", 13);
    				myojiWorldUserData.insertVillageHistory("「北アフリカ王」に任命されました！", "13");
    			}else if(area == 6 && underControllCountry + allianceCountry == 11){
    				new AlertDialog.Builder(new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme))
    				.setTitle("南アフリカ")
    				.setMessage("おめでとうございます。南アフリカを制圧し、南アフリカ王になりました。")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						Intent intent = new Intent(WorldAllianceActivity.this,WorldActivity.class);
    						intent.putExtra("area", area);
    						startActivity(intent);
    						finish();
    					}
    				}).show().setCanceledOnTouchOutside(false);
    				prefsEditor.putInt("officeRank", 14);
    				prefsEditor.commit();
    				myojiWorldUserData.insertOfficeRankHistory("南アフリカ王", "0", 14);
    				myojiWorldUserData.insertVillageHistory("「南アフリカ王」に任命されました！", "13");
    			}else if(area == 7 && underControllCountry + allianceCountry == 9){
    				new AlertDialog.Builder(new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme))
    				.setTitle("東ヨーロッパ")
    				.setMessage("おめでとうございます。東ヨーロッパを制圧し、東ヨーロッパ王になりました。")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						Intent intent = new Intent(WorldAllianceActivity.this,WorldActivity.class);
    						intent.putExtra("area", area);
    						startActivity(intent);
    						finish();
    					}
    				}).show().setCanceledOnTouchOutside(false);
    				prefsEditor.putInt("officeRank", 15);
    				prefsEditor.commit();
    				myojiWorldUserData.insertOfficeRankHistory("東ヨーロッパ王", "0", 15);
    				myojiWorldUserData.insertVillageHistory("「東ヨーロッパ王」に任命されました！", "13");
    			}else if(area == 8 && underControllCountry + allianceCountry == 12){
    				new AlertDialog.Builder(new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme))
    				.setTitle("西ヨーロッパ")
    				.setMessage("おめでとうございます。西ヨーロッパを制圧し、西ヨーロッパ王になりました。")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						Intent intent = new Intent(WorldAllianceActivity.this,WorldActivity.class);
    						intent.putExtra("area", area);
    						startActivity(intent);
    						finish();
    					}
    				}).show().setCanceledOnTouchOutside(false);
    				prefsEditor.putInt("officeRank", 16);
    				prefsEditor.commit();
    				myojiWorldUserData.insertOfficeRankHistory("西ヨーロッパ王", "0", 16);
    				myojiWorldUserData.insertVillageHistory("「西ヨーロッパ王」に任命されました！", "13");
    			}else if(area == 9 && underControllCountry + allianceCountry == 6){
    				new AlertDialog.Builder(new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme))
    				.setTitle("南米")
    				.setMessage("おめでとうございます。南米を制圧し、南米王になりました。")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						Intent intent = new Intent(WorldAllianceActivity.this,WorldActivity.class);
    						intent.putExtra("area", area);
    						startActivity(intent);
    						finish();
    					}
    				}).show().setCanceledOnTouchOutside(false);
    				prefsEditor.putInt("officeRank", 17);
    				prefsEditor.commit();
    				myojiWorldUserData.insertOfficeRankHistory("南米王", "0", 17);
    				myojiWorldUserData.insertVillageHistory("「南米王」に任命されました！", "13");
    			}else if(area == 10 && underControllCountry + allianceCountry == 8){
    				new AlertDialog.Builder(new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme))
    				.setTitle("北中米")
    				.setMessage("おめでとうございます。北中米を制圧し、北中米王になりました。")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						// Area 10 is the last region, so its dialog opens the game-over screen
    						// instead of the world screen.
    						Intent intent = new Intent(WorldAllianceActivity.this,GameOverActivity.class);
    						startActivity(intent);
    						finish();
    					}
    				}).show().setCanceledOnTouchOutside(false);
    				prefsEditor.putInt("officeRank", 18);
    				prefsEditor.commit();
    				myojiWorldUserData.insertOfficeRankHistory("北中米王", "0", 18);
    				myojiWorldUserData.insertVillageHistory("「北中米王」に任命されました！", "13");
    			}else{
    				// No region was completed, so the player goes straight back to the world
    				// screen on the same area.
    				Intent intent = new Intent(WorldAllianceActivity.this,WorldActivity.class);
    				intent.putExtra("area", area);
    				startActivity(intent);
					finish();
    			}
    		}
		}
	};

	/**
	 * Builds the success message with the country name, store link and hashtag, and URL-encodes it
	 * as UTF-8. It then opens the web tweet intent through ACTION_VIEW in a new task. Any failure,
	 * such as no app able to open the link, is printed and the click does nothing.
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String text = "【世界村を作ろう】" + worldMap.get("country_name").toString() + "との交渉が成立しました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld #世界村";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "utf-8")));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	//facebook
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// The text carries the country name and store link and becomes the description
				// parameter. The link parameter below is already percent-encoded as literal text.
				String text = "【世界村を作ろう】" + worldMap.get("country_name").toString() + "との交渉が成立しました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ";
				Intent intent = new Intent(Intent.ACTION_VIEW,	Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(text, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiWorld&redirect_uri=https://app-site.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	//LINE
	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				PackageManager pm = getPackageManager();
				try {
					// getApplicationInfo throws NameNotFoundException when the package is absent,
					// which jumps to the dialog below.
					pm.getApplicationInfo("jp.naver.line.android", 0); //lineインストールの有無
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String url = "line://msg/text/" + URLEncoder.encode("【世界村を作ろう】" + worldMap.get("country_name").toString() + "との交渉が成立しました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiWorld ","utf-8").replace("+", "%20");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					ContextThemeWrapper context = new ContextThemeWrapper(WorldAllianceActivity.this,R.style.MyDialogTheme);
					new AlertDialog.Builder(context)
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

    /**
     * Releases the player so its native resources are freed when the screen goes away; the null
     * check covers a failed creation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shortSound != null) {
            shortSound.release();
        }
    }

    /**
     * Stores exactly what onCreate restores: the map, the caption that marks the current step, and
     * the roll. The cast requires the map from the intent to be a Serializable implementation,
     * otherwise saving throws.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("worldMap", (Serializable)worldMap);
        outState.putString("nextButton", ((Button)findViewById(R.id.nextButton)).getText().toString());
        outState.putBoolean("alliance", alliance);
    }
    
}
