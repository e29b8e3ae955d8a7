/*
 * Runs the village screen of the game. onCreate loads building images and saved state, the inner
 * VillageView draws the isometric map, and the player can place, move or demolish buildings on it;
 * every five seconds update() checks the timed events. Each event's timestamp lives in the
 * preferences file and in a field. update() compares those timestamps with the clock and starts at
 * most one event per tick, and the inherited isEvent flag blocks further events until the dialog
 * that set it is closed. Building rows flow from myojiWorldUserData into the cached buildings
 * list, which getBuilding, onDraw and onTouchEvent read, so each database change to buildings here
 * is followed by reloading that list.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.BothScrollView;
import net.obdefen.util.widget.FontFitTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class VillageActivity extends TemplateGameMainActivity{
	/**
	 * Lookups used here go through this shared instance: getItem, getCountry, getMyojiByRank,
	 * getForeignName and getByRankInfo. The player's own progress (residents, buildings, history)
	 * goes through myojiWorldUserData.
	 */
	MyojiWorldData myojiWorldData;	
	SQLiteDatabase myojiWorldDataDb;
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldUserDataDb;
	VillageView villageView;
	
	/**
	 * Knock sound for placing, moving or demolishing a building; shortSound2 is the coin sound for
	 * a research item. Either may stay null if creation fails, so every start() is guarded by a
	 * null check, and onDestroy releases both.
	 */
	MediaPlayer shortSound;
	MediaPlayer shortSound2;
			
	//村にある建物
	List<Map> buildings;
	//マップの大きさ
	int mapSize;
	
	//村に住みたい家族が訪れる
	long visitTime;
	//為政者が訪れた
	long governmentTime;
	//神様が現れる
	long godTime;
	//窃盗団が現れる
	long battleTime;
	//ノーベル賞技術団がやってくる
	long comeOverTime;
	//観光課がやってくる
	long touristDivisionTime;
	//世界観光事業部がやってくる
	long worldTouristDivisionTime;
	//農家の訪問者がやってくる
	long farmingTime;
	//鉄道会社が来る
	long railwayTime;
	//国土交通省が来る
	long mlitTime;
	//証券取引所の使者がやってくる
	long stockMarketTime;
	//研究所でアイテムができる
	long researchTime;
	//果物の訪問者がやってくる
	long fruitsTime;
	//米の訪問者がやってくる
	long riceTime;
	//野菜の訪問者がやってくる
	long vegetableTime;
	//井戸の訪問者がやってくる
	long wellTime;
	
	/**
	 * Set to the current time when a revolt starts; the interval between revolts is driven by
	 * lastCommingUpTime in the preferences, not by this field.
	 */
	long revoltTime;
	
	/**
	 * Family waiting for a house. It is set from the intent, or when the player chooses to build a
	 * home for a visitor who does not fit. putListener inserts it as residents once the house is
	 * placed and then clears these fields.
	 */
	String insertResidentMyoji;
	String insertResidentKind;
	int insertResidentNum;
	/**
	 * Resident kind kept as a numeric string. visitEvent sets it to the visitor's country code
	 * plus 100, so "100" means a domestic family, and putListener uses it as the kind only when it
	 * is above 100. It must stay parseable because putListener calls Integer.parseInt on it.
	 */
	String comming_kind;
	
	/**
	 * Value taken from the intent. After a building is placed, a value from 1 to 9 is saved as
	 * comeFamousId in the preferences and the field is reset to 0.
	 */
	int comeFamousId=0;

	//建てようと選択した建物
	public Map purchaseBuilding;
	
	//移動しようと選択した建物
	public Map movingBuilding;
	
	/**
	 * Timer and task are created and cancelled as a pair. Every path that stops them also nulls
	 * both, so the null checks turn a second stop into a no-op.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * timer thread run update() where dialogs and views may be touched.
	 */
	Handler mHandler = new Handler();	

	/**
	 * Map mode flags: moving lets taps pick a building and then a target tile, and breaking lets a
	 * tap choose a building to demolish. update() holds back timed events while either flag is set
	 * or a purchase is pending.
	 */
	boolean moving = false;
	boolean breaking = false;
	
    /**
     * Decoded building images keyed by item id, with key 0 holding the empty-plot image. onCreate
     * fills it, and onDraw decodes and adds any id still missing when it first draws it.
     */
    public Map<Integer,Bitmap> buildingBitmapMap = new HashMap<Integer, Bitmap>();

	/**
	 * Timer callbacks run on the timer's own thread, so the task only hands update() to mHandler
	 * instead of touching views itself.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post( new Runnable() {
				public void run() {
					update();
				}
			});
		}
	}

	
	
	/**
	 * Claims one server-side present in the background. Only when the reply is "success" does it
	 * add the present's points to the balance read and written through IneCrypt, log the gain as
	 * history kind "13", refresh the balance label and show a dialog whose OK clears isEvent. A
	 * failure in the request or the JSON leaves result empty, so nothing is credited.
	 */
	public void applyPresent(final JSONObject jsonObject){
		new AsyncTask<Void, Void, Void>() {
			String result = "";
			
	        @Override
	        protected void onPreExecute() {
	            
	        }

	        @Override
	        protected Void doInBackground(java.lang.Void... params) {
            	try {
	                // The request address is built from two string resources plus a fixed path;
	                // the player's stored uuid and the presentId go in as query parameters.
	                String url = getText(R.string.https).toString()+ getText(R.string.serverUrl).toString()
	            			+"/myojiWorldWeb/applyPresent.htm?";
	                
	                ArrayList<NameValuePair> prms = new ArrayList<NameValuePair>();

	                SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	                prms.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
	                prms.add(new BasicNameValuePair("presentId",jsonObject.getInt("presentId")+""));
	                
	                NetworkUtil networkUtil = new NetworkUtil();
	                networkUtil.doGetHttp(url, prms);
	                result = networkUtil.getData();
            	}catch(Exception e){
            		
            	}
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Void rslt) {
	        	try {
		        	// Only the exact body "success" credits points; any other reply leaves the
		        	// balance, the history and isEvent as they were.
		        	if(result!=null&&result.equals("success")){	        			        			
		                // The balance is read in onPostExecute, on the main thread, right before
		                // writing, so the new value is the old one plus points; e.g. 1200 held and
		                // 300 given gives 1500, and the label and history show 1500 too.
		                long diaCount = IneCrypt.getInePoints(VillageActivity.this);            	
		                IneCrypt.setInePoints(VillageActivity.this,diaCount+jsonObject.getInt("points"));
	                
		            	myojiWorldUserData.insertDiaUseHistory("13", jsonObject.getString("message"), "", "dia3.png",
		            			jsonObject.getInt("points"), jsonObject.getInt("points")+diaCount);

		            	((TextView)findViewById(R.id.diaTextView)).setText(diaCount+jsonObject.getInt("points")+"\nダイヤ");
		            	
		    			new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
		    			.setCancelable(false)
		    			.setTitle("ダイヤプレゼント")
		    			.setMessage(jsonObject.getString("message")+"で"+jsonObject.getInt("points")+"ダイヤを獲得しました!")
		    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
		    			{
		    				public void onClick(DialogInterface dialog,int btn)
		    				{
		    					isEvent = false;
		    				}
		    	    	}).show().setCanceledOnTouchOutside(false);
		            }
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Sets up the screen in a fixed order. Images are decoded before super.onCreate, and the
	 * five-day family-growth check runs before the map size and event timestamps are read. The
	 * timer is scheduled before the present request at the end. Both the growth dialog and the
	 * presents set isEvent, so the first timer tick, three seconds later, does not open another
	 * dialog on top of theirs.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {

		// Both data helpers are obtained first because the image preload below needs the list of
		// owned buildings.
		myojiWorldData = MyojiWorldData.getInstance(this,getResources().getAssets());
		myojiWorldUserData = MyojiWorldUserData.getInstance(this,getResources().getAssets());
		
		System.gc();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_4444 stores each pixel in 16 bits instead of the default 32, halving memory for the
		// preloaded images; images decoded later in onDraw use the default config.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		
		//建物の画像をすべて読み込む
		List<Map> ownBuildings = myojiWorldUserData.getBuilding();
		// Item rows for the buildings the player owns. Each image is decoded once and stored by
		// item_id; a failing asset is only logged, and onDraw tries that id again when it first
		// needs it.
		List<Map> buildingItem = myojiWorldData.getBuildingItem(ownBuildings);
		Bitmap bitmap;
		InputStream imageStream;
		for (Map building : buildingItem) {				
			try {
				imageStream = getResources().getAssets().open("item/5/"+building.get("item_image").toString());
				bitmap = BitmapFactory.decodeStream(imageStream,null,options);
				// The key is parsed from the item_id string; onDraw looks images up with Integer
				// keys parsed from the same field, so the two must agree.
				buildingBitmapMap.put(new Integer(building.get("item_id").toString()), bitmap);
				imageStream.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		try {
			// Key 0 is reserved for the empty-plot image drawn on every tile that has no building
			// and no preview.
			imageStream = getResources().getAssets().open("item/5/0.png");
			bitmap = BitmapFactory.decodeStream(imageStream,null,options);
			buildingBitmapMap.put(0, bitmap);
		}catch(Exception e){
			e.printStackTrace();
		}		
		
		// super.onCreate and setContentView run only after the images are loaded; nothing above
		// touches views, which exist only after the layout is set.
		super.onCreate(savedInstanceState);
        
        //レイアウトの設定
        setContentView(R.layout.village);

		// Intent extras are read only on a fresh start. After a restore with saved state,
		// purchaseBuilding, the pending family and the mode flags keep their field defaults.
		if ((savedInstanceState == null || savedInstanceState.isEmpty()) && getIntent().getExtras() != null) {
			if(getIntent().getExtras().get("purchaseBuilding")!=null){
				// The bought building arrives as a serializable map; its image is decoded now so
				// the preview tile can be drawn as soon as a tile is chosen.
				purchaseBuilding = (Map)getIntent().getExtras().getSerializable("purchaseBuilding");
				try{
					InputStream purchaseImageStream = getResources().getAssets().open("item/5/"+purchaseBuilding.get("item_image").toString());
					Bitmap purchaseBitmap = BitmapFactory.decodeStream(purchaseImageStream,null,options);
					buildingBitmapMap.put(new Integer(purchaseBuilding.get("item_id").toString()), purchaseBitmap);
					purchaseImageStream.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(getIntent().getExtras().get("insertResidentMyoji")!=null){
				insertResidentMyoji = getIntent().getExtras().getString("insertResidentMyoji");
			}
			if(getIntent().getExtras().get("insertResidentKind")!=null){
				insertResidentKind = getIntent().getExtras().getString("insertResidentKind");
			}
			if(getIntent().getExtras().get("insertResidentNum")!=null){
				insertResidentNum = getIntent().getExtras().getInt("insertResidentNum");
			}
			if(getIntent().getExtras().get("moving")!=null){
				moving = getIntent().getExtras().getBoolean("moving");
			}
			if(getIntent().getExtras().get("breaking")!=null){
				breaking = getIntent().getExtras().getBoolean("breaking");
			}
			if(getIntent().getExtras().get("comeFamousId")!=null){
				comeFamousId = getIntent().getExtras().getInt("comeFamousId");
			}
		}
        
		setTheme(R.style.Theme_BothScrollView);
        
        try{
            //効果音読み込み
	        shortSound = MediaPlayer.create(getApplicationContext(),getResources().getIdentifier("knocking_wood_door2", "raw", getPackageName()));
        }catch(Exception e){
			e.printStackTrace();
        }
        try{
	        // Sounds are looked up by resource name. MediaPlayer.create returns null when creation
	        // fails, and every later start() checks for null first.
	        shortSound2 = MediaPlayer.create(getApplicationContext(),getResources().getIdentifier("coin05", "raw", getPackageName()));
        }catch(Exception e){
			e.printStackTrace();
        }

		//設定ファイルの操作
		int officeRank = 0;
		// This one preferences file holds every event timestamp, the map size, office rank,
		// satisfaction level and login-bonus markers used throughout this class.
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		//特定のニックネームの場合は固定のuuidに差し替える
		if(settings.getString("nickname", "").equals("さくらもち")||settings.getString("myoji", "").equals("さくらもち")){
			editor.putString("uuid", "00000000-0000-0000-0000-000000000000");
			editor.putString("nickname", "さくらもち");
			editor.putString("myoji", "さくらもち");
		}
        
		long lastBootTime = 0;
		// A stored lastBootTime of 0 means a first launch, and the else branch only records now.
		// Otherwise the family-growth event may fire here once its time limit has passed.
		if(settings.getLong("lastBootTime", 0)!=0){
			lastBootTime = settings.getLong("lastBootTime", 0);
	        //プレイヤーの記録を取得
			int maxPopulation = myojiWorldUserData.getMaxPopulation();

			// The limit is five days after lastBootTime, or two days when spouseKind is "2" (five
			// minus three). E.g. with spouseKind "2" and the last reset on day 0, growth is
			// possible from day 2 on.
			long timeLimit = lastBootTime + 5l*24l*60l*60l*1000l 
			- (settings.getString("spouseKind", "").equals("2")?3l*24l*60l*60l*1000l:0l);
			
			if(timeLimit < System.currentTimeMillis()){
				// A family grows only while the village is below its maximum population.
				// lastBootTime is reset afterwards either way, so a full village loses that cycle.
				if(myojiWorldUserData.getPopulation()<maxPopulation){
					isEvent = true;
					List<Map> residents = myojiWorldUserData.getResident();
					String commingResident = "";
			        // t is 0 to 9, so values below 5 (half the time) pick the player's own family
			        // and the rest pick a random resident family.
			        int t = (int)(Math.random() * 10);
			        int lastPopulation = 0;
			        if(t<5){
			        	//プレイヤー家族が通常イベント
						for (Map resident : residents) {
							// The last resident with own_flg "1" wins. If none has it, the name
							// stays empty and lastPopulation stays 0, which leads to the random
							// marriage-or-birth branch.
							if(resident.get("own_flg").equals("1")){
								commingResident = resident.get("myoji").toString();
								lastPopulation = Integer.parseInt(resident.get("population").toString());
							}
						}
			        }else{
			        	//その他の家族が通常イベント
				        t = (int)(Math.random() * residents.size());
				        commingResident = residents.get(t).get("myoji").toString();
				        lastPopulation = Integer.parseInt(residents.get(t).get("population").toString());
			        }
					
					Map item = null;
					String itemMes = "";
					// The family's size decides the event. One member marries (resident kind "2",
					// gift item 163) and two members have a child (kind "3", gift item 164).
					// Larger families marry with chance 1/3 and have a child with chance 2/3. Each
					// case adds one resident and two village history entries of kind "17".
					if(lastPopulation==1){
						//一人の家族は結婚
						myojiWorldUserData.insertResident(commingResident, 1, "2", "1", "0");
						myojiWorldUserData.insertVillageHistory(commingResident+"家が結婚により一人増えました!", "17");
						
						item = myojiWorldData.getItem(163);
						myojiWorldUserData.insertItem(item);
						itemMes="\n"+item.get("item_name")+"をもらいました！";
						myojiWorldUserData.insertVillageHistory("結婚のお祝いに"+item.get("item_name")+"をもらいました!", "17");
					}else if(lastPopulation==2){
						//二人の家族は子供誕生
						myojiWorldUserData.insertResident(commingResident, 1, "3", "1", "0");
						myojiWorldUserData.insertVillageHistory(commingResident+"家に子供が生まれ一人増えました!", "17");
						
						item = myojiWorldData.getItem(164);
						myojiWorldUserData.insertItem(item);
						itemMes="\n"+item.get("item_name")+"をもらいました！";
						myojiWorldUserData.insertVillageHistory("子供が生まれたお祝いに"+item.get("item_name")+"をもらいました!", "17");
					}else{
						//それ以外は結婚か子供誕生をランダムに決める
				        t = (int)(Math.random() * 3);
				        // t is 0, 1 or 2, so t<1 is the one-in-three marriage case.
				        if(t<1){
				        	//結婚イベント
							myojiWorldUserData.insertResident(commingResident, 1, "2", "1", "0");
							myojiWorldUserData.insertVillageHistory(commingResident+"家が結婚により一人増えました!", "17");
							
							item = myojiWorldData.getItem(163);
							myojiWorldUserData.insertItem(item);
							itemMes="\n"+item.get("item_name")+"をもらいました！";
							myojiWorldUserData.insertVillageHistory("結婚のお祝いに"+item.get("item_name")+"をもらいました!", "17");
				        }else{
							//子供誕生イベント
							myojiWorldUserData.insertResident(commingResident, 1, "3", "1", "0");
							myojiWorldUserData.insertVillageHistory(commingResident+"家に子供が生まれ一人増えました!", "17");
							
							item = myojiWorldData.getItem(164);
							myojiWorldUserData.insertItem(item);
							itemMes="\n"+item.get("item_name")+"をもらいました！";
							myojiWorldUserData.insertVillageHistory("子供が生まれたお祝いに"+item.get("item_name")+"をもらいました!", "17");
				        }
					}
					// Every branch above sets item and itemMes, so the picture dialog is the one
					// normally shown; its OK or back clears isEvent.
					if(itemMes.length()!=0&&item!=null){
						final Dialog resultDialog = new Dialog(new ContextThemeWrapper(this,R.style.MyDialogTheme));
				        resultDialog.setContentView(R.layout.result_dialog);
				        resultDialog.setTitle(commingResident+"家");

				        TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
				        titleTextView.setText("");
				        TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
						messageTextView.setText(commingResident+"家が一人増えました!"+itemMes);
						
						try{
							String directory = "";
			    			// Item images sit in asset folders by item_kind: kind 1 in item/1,
			    			// kinds 2 and 3 share item/2, and kinds 4 to 6 have their own folders.
			    			// Any other kind looks in the asset root, and a missing image only
			    			// leaves the picture empty.
			    			if(item.get("item_kind").toString().equals("1")){
			    				directory = "item/1/";
			    			}else if(item.get("item_kind").toString().equals("2")||item.get("item_kind").toString().equals("3")){
			    				directory = "item/2/";
			    			}else if(item.get("item_kind").toString().equals("4")){
			    				directory = "item/4/";
			    			}else if(item.get("item_kind").toString().equals("5")){
			    				directory = "item/5/";
			    			}else if(item.get("item_kind").toString().equals("6")){
			    				directory = "item/6/";
			    			}

			    			InputStream itemImageStream = getResources().getAssets().open(directory+item.get("item_image").toString());
			    			Bitmap itemBitmap = BitmapFactory.decodeStream(itemImageStream);           
				      	    SoftReference<Bitmap> bitmapSoftReference = new SoftReference<Bitmap>(itemBitmap);

				      	    ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
						    imageView.setImageBitmap(bitmapSoftReference.get());
						    itemImageStream.close();
			      	   }catch(Exception e){}

						resultDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View evt) {
								resultDialog.dismiss();
								isEvent = false;
							}
						});
						// Back cancels the dialog without pressing OK; without this listener
						// isEvent would stay true and the timer would start no further events.
						resultDialog.setOnCancelListener(dialog -> isEvent = false);
						resultDialog.show();
					}else{
						new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
						.setCancelable(false)
						.setTitle("")
						.setMessage(commingResident+"家が一人増えました!")
						.setNegativeButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int btn)
							{
								isEvent = false;
							}
				    	}).show().setCanceledOnTouchOutside(false);
					}			        
				}			
				// The growth clock is reset whenever the limit has passed, whether or not a family
				// grew, so the next chance comes a full period later.
				editor.putLong("lastBootTime", System.currentTimeMillis());
				editor.commit();
			}
			
		}else{
			editor.putLong("lastBootTime", System.currentTimeMillis());
			editor.commit();
		}
        // Default kind before any visitor. "0" keeps putListener's Integer.parseInt valid and its
        // test below the domestic value of 100.
        comming_kind = "0";
        
        //人口に応じて村のマップを広げる
        mapSize = settings.getInt("mapSize", 0)!=0 ? settings.getInt("mapSize", 5) : 5;
        int population = myojiWorldUserData.getPopulation();
		if(settings.getInt("officeRank", 0)!=0)
			officeRank = settings.getInt("officeRank", 0);
        // Checks run from the largest population down. The first rule whose threshold is met and
        // whose size cap still holds sets mapSize, and each rule only raises it. E.g. population
        // 260 with mapSize 5 matches the 250 rule and jumps straight to 10, while with mapSize 12
        // no rule matches and 12 stays.
        if(population>=130000&&mapSize<=44){
        	mapSize = 45;
        }else if(population>=100000&&mapSize<=43){
        	mapSize = 44;
        }else if(population>=80000&&mapSize<=42){
        	mapSize = 43;
        }else if(population>=60000&&mapSize<=41){
        	mapSize = 42;
        }else if(population>=50000&&mapSize<=40){
        	mapSize = 41;
        }else if(population>=40000&&mapSize<=39){
        	mapSize = 40;
        }else if(population>=35000&&mapSize<=38){
        	mapSize = 39;
        }else if(population>=30000&&mapSize<=37){
        	mapSize = 38;
        }else if(population>=25000&&mapSize<=36){
        	mapSize = 37;
        }else if(population>=20000&&mapSize<=35){
        	mapSize = 36;
        }else if(population>=15000&&mapSize<=34){
        	mapSize = 35;
        }else if(population>=13000&&mapSize<=33){
        	mapSize = 34;
        }else if(population>=11500&&mapSize<=32){
        	mapSize = 33;
        }else if(population>=10000&&mapSize<=31){
        	mapSize = 32;
        }else if(population>=9000&&mapSize<=30){
        	mapSize = 31;
        }else if(population>=8000&&mapSize<=29){
        	mapSize = 30;
        }else if(population>=7000&&mapSize<=28){
        	mapSize = 29;
        }else if(population>=6500&&mapSize<=27){
        	mapSize = 28;
        }else if(population>=6000&&mapSize<=26){
        	mapSize = 27;
        }else if(population>=5500&&mapSize<=25){
        	mapSize = 26;
        }else if(population>=5000&&mapSize<=24){
        	mapSize = 25;
        }else if(population>=4500&&mapSize<=23){
        	mapSize = 24;
        }else if(population>=4100&&mapSize<=22){
        	mapSize = 23;
        }else if(population>=3800&&mapSize<=21){
        	mapSize = 22;
        }else if(population>=3500&&mapSize<=20){
        	mapSize = 21;
        }else if(population>=1600&&mapSize<=19){
        	mapSize = 20;
        }else if(population>=1400&&mapSize<=18){
        	mapSize = 19;
        }else if(population>=1200&&mapSize<=17){
        	mapSize = 18;
        }else if(population>=1000&&mapSize<=16){
        	mapSize = 17;
        }else if(population>=800&&mapSize<=15){
        	mapSize = 16;
        }else if(population>=700&&mapSize<=14){
        	mapSize = 15;
        }else if(population>=600&&mapSize<=13){
        	mapSize = 14;
        }else if(population>=500&&mapSize<=12){
        	mapSize = 13;
        }else if(population>=400&&mapSize<=11){
        	mapSize = 12;
        }else if(population>=325&&mapSize<=10){
        	mapSize = 11;
        }else if(population>=250&&mapSize<=9){
        	mapSize = 10;
        }else if(population>=200&&mapSize<=8){
        	mapSize = 9;
        }else if(population>=150&&mapSize<=7){
        	mapSize = 8;
        }else if(population>=100&&mapSize<=6){
        	mapSize = 7;
        }else if(population>=50&&mapSize<=5){
        	mapSize = 6;
        }
        // The size is saved so the next launch starts from it; since no rule lowers it, a falling
        // population never shrinks the map.
        editor.putInt("mapSize", mapSize);
        editor.commit();
        
        //建物をすべてマップにセット（建物が無ければ家を一軒建てる）
        buildings = myojiWorldUserData.getBuilding();
		// A village with no buildings gets item 90 at tile (2,2), and the list is reloaded so the
		// new row is drawn and found by getBuilding.
		if(buildings.size()==0){
			Map item = myojiWorldData.getItem(90);
			myojiWorldUserData.insertBuilding(item, 2, 2);
			buildings = myojiWorldUserData.getBuilding();
		}
		
        //村の描画ビューを作成
		villageView = new VillageView(this);

		// VillageView reads mapSize and buildings in onMeasure and onDraw, so it is added only
		// after both are set.
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayout);
        linearLayout.addView(villageView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        if(this.purchaseBuilding!=null)
			this.purchaseBuilding=purchaseBuilding;

		villageView.refreshDrawableState();
		villageView.invalidate();

		//官位の設定
        if(officeRank!=0){
        	try{
	        	// Rank info supplies the displayed title. Ranks 1 to 19 except 7 use bundled
	        	// drawables, while rank 7 shows the player's prefecture name in front of the title
	        	// and the prefecture's medal.
	        	Map byRankInfo = myojiWorldData.getByRankInfo(officeRank);
				ImageView imageView = (ImageView)findViewById(R.id.officeRankImageView);
				imageView.setVisibility(View.VISIBLE);
				
				TextView officeRankTextView = (TextView)findViewById(R.id.officeRankTextView);
				officeRankTextView.setText(byRankInfo.get("name").toString().replace(" ", "\n"));
				
				if(officeRank==1){
					imageView.setImageResource(R.drawable.office_rank1);
				}else if(officeRank==2){
					imageView.setImageResource(R.drawable.office_rank2);
				}else if(officeRank==3){
					imageView.setImageResource(R.drawable.office_rank3);
				}else if(officeRank==4){
					imageView.setImageResource(R.drawable.office_rank4);
				}else if(officeRank==5){
					imageView.setImageResource(R.drawable.office_rank5);
				}else if(officeRank==6){
					imageView.setImageResource(R.drawable.office_rank6);
				}else if(officeRank==7){
	            	// Index 0 is empty so a prefecture code from 1 to 47 indexes its name
	            	// directly; the stored "prefecture" defaults to "1".
	            	String[] prefectures= new String[]{"","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県",
	            			"茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県","新潟県",
	            			"富山県","石川県","福井県","山梨県","長野県","岐阜県","静岡県","愛知県",
	            			"三重県","滋賀県","京都府","大阪府","兵庫県","奈良県","和歌山県","鳥取県",
	            			"島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県",
	            			"福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県"
	            			};
	            	
	    			String prefecture = settings.getString("prefecture", "1");
	    			officeRankTextView.setText(prefectures[Integer.parseInt(prefecture)]+byRankInfo.get("name").toString());
	    			try{
	    				// The medal asset name uses the same prefecture code; if it cannot be
	    				// opened the error is ignored and the image view keeps whatever it had.
	    				InputStream medalImageStream = getResources().getAssets().open("prefectureMedal/prefectureMedal"+Integer.parseInt(prefecture)+".png");
	    				Bitmap medalBitmap = BitmapFactory.decodeStream(medalImageStream);           
	    				SoftReference<Bitmap> bitmapSoftReference = new SoftReference<Bitmap>(medalBitmap);
	    				imageView.setImageBitmap(bitmapSoftReference.get());
	    				medalImageStream.close();
	    			}catch(Exception e){
	    				
	    	      	}
				}else if(officeRank==8){
					imageView.setImageResource(R.drawable.office_rank8);
				}else if(officeRank==9){
					imageView.setImageResource(R.drawable.office_rank9);
				}else if(officeRank==10){
					imageView.setImageResource(R.drawable.office_rank10);
				}else if(officeRank==11){
					imageView.setImageResource(R.drawable.office_rank11);
				}else if(officeRank==12){
					imageView.setImageResource(R.drawable.office_rank12);
				}else if(officeRank==13){
					imageView.setImageResource(R.drawable.office_rank13);
				}else if(officeRank==14){
					imageView.setImageResource(R.drawable.office_rank14);
				}else if(officeRank==15){
					imageView.setImageResource(R.drawable.office_rank15);
				}else if(officeRank==16){
					imageView.setImageResource(R.drawable.office_rank16);
				}else if(officeRank==17){
					imageView.setImageResource(R.drawable.office_rank17);
				}else if(officeRank==18){
					imageView.setImageResource(R.drawable.office_rank18);
				}else if(officeRank==19){
					imageView.setImageResource(R.drawable.office_rank19);
				}
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
        }
        
        //各イベントの基準時刻を設定
        long now = System.currentTimeMillis();

        
        // The battle clock starts at now on the first run. If the stored time is more than 15
        // minutes older than lastBootTime, which was reset to now above when a new growth cycle
        // began, it restarts from lastBootTime. Otherwise the saved time continues.
        if(settings.getLong("battleTime", 0)==0){
        	battleTime = now;
        	editor.putLong("battleTime", now);
            editor.commit();
        }else if(settings.getLong("battleTime", 0)+ 15l*60l*1000l
        		< settings.getLong("lastBootTime", 0)){
        	battleTime = settings.getLong("lastBootTime", 0);
        	editor.putLong("battleTime", battleTime);
            editor.commit();        	
        }else{
        	battleTime = settings.getLong("battleTime", 0);
        }
        
        if(settings.getLong("visitTime", 0)==0){
	        // The first run backdates the visit clock by 19 minutes, so against the 20-minute
	        // interval in update() the first visitor can arrive after about one minute.
	        visitTime = now-19*60*1000;
        	editor.putLong("visitTime", visitTime);
            editor.commit();
        }else{
        	visitTime = settings.getLong("visitTime", 0);
        }
        
        if(settings.getLong("governmentTime", 0)==0){
        	governmentTime = now;
        	editor.putLong("governmentTime", now);
            editor.commit();
        }else{
        	governmentTime = settings.getLong("governmentTime", 0);
        }
        
        if(settings.getLong("godTime", 0)==0){
        	// Backdated three hours, far past the 30-minute interval, so the god event is due at
        	// the first tick that no higher-priority event claims.
        	godTime = now-30*60*1000*6;
        	editor.putLong("godTime", godTime);
            editor.commit();
        }else{
        	godTime = settings.getLong("godTime", 0);
        }

        if(settings.getLong("comeOverTime", 0)==0){
        	comeOverTime = now;
        	editor.putLong("comeOverTime", now);
            editor.commit();
        }else{
        	comeOverTime = settings.getLong("comeOverTime", 0);
        }

        if(settings.getLong("touristDivisionTime", 0)==0){
        	touristDivisionTime = now;
        	editor.putLong("touristDivisionTime", now);
            editor.commit();
        }else{
        	touristDivisionTime = settings.getLong("touristDivisionTime", 0);
        }

        if(settings.getLong("railwayTime", 0)==0){
        	railwayTime = now;
        	editor.putLong("railwayTime", now);
            editor.commit();
        }else{
        	railwayTime = settings.getLong("railwayTime", 0);
        }

        if(settings.getLong("stockMarketTime", 0)==0){
        	stockMarketTime = now;
        	editor.putLong("stockMarketTime", now);
            editor.commit();
        }else{
        	stockMarketTime = settings.getLong("stockMarketTime", 0);
        }
        if(settings.getLong("mlitTime", 0)==0){
        	mlitTime = now;
        	editor.putLong("mlitTime", now);
            editor.commit();
        }else{
        	mlitTime = settings.getLong("mlitTime", 0);
        }

        if(settings.getLong("worldTouristDivisionTime", 0)==0){
        	worldTouristDivisionTime = now;
        	editor.putLong("worldTouristDivisionTime", now);
            editor.commit();
        }else{
        	worldTouristDivisionTime = settings.getLong("worldTouristDivisionTime", 0);
        }
        
        // Research is timestamped only when building 598 is owned. Backdated six days against its
        // seven-day interval, the first research item comes one day later; without the building
        // the stored value, possibly 0, is used.
        if(settings.getLong("researchTime", 0)==0&&myojiWorldUserData.isOwnedBuilding(598)){
        	researchTime = now-6*24*60*60*1000;
        	editor.putLong("researchTime", researchTime);
            editor.commit();
        }else{
        	researchTime = settings.getLong("researchTime", 0);
        }

        // The five produce visitors are backdated by exactly their six-day interval, so each
        // becomes due as soon as its day rule and building also match.
        if(settings.getLong("fruitsTime", 0)==0){
        	fruitsTime = now-6*24*60*60*1000;
        	editor.putLong("fruitsTime", fruitsTime);
            editor.commit();
        }else{
        	fruitsTime = settings.getLong("fruitsTime", 0);
        }

        if(settings.getLong("riceTime", 0)==0){
        	riceTime = now-6*24*60*60*1000;
        	editor.putLong("riceTime", riceTime);
            editor.commit();
        }else{
        	riceTime = settings.getLong("riceTime", 0);
        }

        if(settings.getLong("vegetableTime", 0)==0){
        	vegetableTime = now-6*24*60*60*1000;
        	editor.putLong("vegetableTime", vegetableTime);
            editor.commit();
        }else{
        	vegetableTime = settings.getLong("vegetableTime", 0);
        }
        
        if(settings.getLong("wellTime", 0)==0){
        	wellTime = now-6*24*60*60*1000;
        	editor.putLong("wellTime", wellTime);
            editor.commit();
        }else{
        	wellTime = settings.getLong("wellTime", 0);
        }

        if(settings.getLong("farmingTime", 0)==0){
        	farmingTime = now-6*24*60*60*1000;
        	editor.putLong("farmingTime", farmingTime);
            editor.commit();
        }else{
        	farmingTime = settings.getLong("farmingTime", 0);
        }
        
	    //プレイヤーの記録を取得
		long diaCount = IneCrypt.getInePoints(this);

		// The label shows the balance read through IneCrypt, the same store that applyPresent,
		// purchases, revolts and the login bonus write to.
		TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
	    diaTextView.setText(diaCount+"\nダイヤ");

        // Sex "0", the default, picks one jewel-box image. Any other value picks the other image
        // and tints the balance text.
        if(settings.getString("sex", "0").equals("0")){
	       	ImageView jewelBoxImageView = (ImageView)findViewById(R.id.jewelBoxImageView);
			jewelBoxImageView.setImageResource(R.drawable.jewel_box_village_man);
        }else{
	       	ImageView jewelBoxImageView = (ImageView)findViewById(R.id.jewelBoxImageView);
			jewelBoxImageView.setImageResource(R.drawable.jewel_box_village_woman);
		    diaTextView.setTextColor(Color.rgb(204, 0, 102));
        }
        
		//建設・撤去・移動中の案内を表示
		TextView putTextView = (TextView)findViewById(R.id.putTextView);
		// Mode hints have a priority: a pending purchase wins over breaking, which wins over
		// moving. Only a purchase shows the place button at start.
		if(purchaseBuilding!=null){
			putTextView.setVisibility(View.VISIBLE);
			putTextView.setText("※空き地をタップして建てる場所を選んで！");
			Button button = (Button)findViewById(R.id.putButton);
			button.setVisibility(View.VISIBLE);
		}else if(breaking){
			putTextView.setVisibility(View.VISIBLE);
			putTextView.setText("※壊したい建物をタップして！");
		}else if(moving){
			putTextView.setVisibility(View.VISIBLE);
			putTextView.setText("移動したい建物をタップして！");
		}

		if(settings.getInt("officeRank", 0)!=0)
			officeRank = settings.getInt("officeRank", 0);
        
        // Buildings 177 and 178 unlock the move and demolish buttons. putListener and the demolish
        // dialog check ownership again after each change.
        if(myojiWorldUserData.isOwnedBuilding(177)){
        	ImageButton imageButton = (ImageButton)findViewById(R.id.carpenterImageButton);
        	imageButton.setVisibility(View.VISIBLE);
        }
        if(myojiWorldUserData.isOwnedBuilding(178)){
        	ImageButton imageButton = (ImageButton)findViewById(R.id.breakImageButton);
        	imageButton.setVisibility(View.VISIBLE);
        }
        // The country tab appears from office rank 8; countryListener still checks the rank and
        // the days since the kind "35" history entry before leaving.
        if(officeRank>=8){
        	Button button = (Button)findViewById(R.id.tabCountryButton);
        	button.setVisibility(View.VISIBLE);
        }
        
        
        // Events are checked 3 seconds after start and then every 5 seconds. The timer is created
        // here and again when the item menu is cancelled, so after onPause stops it the checks
        // resume only when the activity is created again.
        timerTask = new MyTimerTask();
        // A daemon timer thread does not keep the process alive; its only work is posting update()
        // to mHandler.
        mTimer = new Timer(true);
 	   	//3秒後から5秒ごとにイベントを確認
 	    mTimer.schedule(timerTask, 3*1000, 5*1000);


		Button button = (Button)findViewById(R.id.mineButton);
		button.setOnClickListener( harvestListener );
		ImageButton imageButton = (ImageButton)findViewById(R.id.sellerImageButton);
    	imageButton.setOnClickListener( sellerListener );
    	imageButton = (ImageButton)findViewById(R.id.carpenterImageButton);
    	imageButton.setOnClickListener( carpenterListener );
    	imageButton = (ImageButton)findViewById(R.id.breakImageButton);
    	imageButton.setOnClickListener( breakListener );
    	button = (Button)findViewById(R.id.putButton);
		button.setOnClickListener( putListener );
		button = (Button)findViewById(R.id.backButton);
		button.setOnClickListener( backListener );
		button = (Button)findViewById(R.id.residentButton);
		button.setOnClickListener( residentListener );

		imageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
		imageButton.setOnClickListener( menuMainListener );
		imageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
		imageButton.setOnClickListener( menuVillageListener );
		imageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
		imageButton.setOnClickListener( menuRankingListener );
		imageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
		imageButton.setOnClickListener( menuChargeListener );
		imageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
		imageButton.setOnClickListener( menuHowToUseListener );
		imageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
		imageButton.setOnClickListener( menuBbsListener );
		TextView textView = (TextView)findViewById(R.id.diaTextView);
		textView.setOnClickListener( diaHistoryListener );
		ImageView imageView = (ImageView)findViewById(R.id.officeRankImageView);
		imageView.setOnClickListener( officeRankListener );
		button = (Button)findViewById(R.id.tabCountryButton);
		button.setOnClickListener( countryListener );
		button= (Button)findViewById(R.id.aroundPrefectureButton);
		button.setOnClickListener( aroundPrefectureListener );
		Button otherButton = (Button)findViewById(R.id.otherButton);
		// Recommended-games dialog. isEvent stays true while it is open so no timed event appears
		// over it, and the close button or back clears it.
		otherButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View evt) {
				isEvent = true;
				final Dialog otherAppDialog =new Dialog(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
				otherAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				otherAppDialog.setContentView(R.layout.other_app_dialog);
				otherAppDialog.setTitle("おすすめゲーム");
				// Each game button starts the other app when its package is installed. If it is
				// not, getApplicationInfo throws NameNotFoundException and the catch opens a
				// listing page instead. The first four buttons also log a SELECT_CONTENT analytics
				// event carrying the game's id.
				otherAppDialog.findViewById(R.id.yayoiButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiYayoi");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

						final PackageManager packageManager = getPackageManager();
						try {
							// Only the exception matters here: this call is the installed check
							// that chooses between launching the app and opening its listing.
							packageManager.getApplicationInfo("net.myojiyurai.myojiYayoi", 0);

					    	Intent intent = packageManager.getLaunchIntentForPackage("net.myojiyurai.myojiYayoi");
							// NEW_TASK together with MULTIPLE_TASK starts the other game in a
							// separate task rather than on top of this one.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
					    }catch (PackageManager.NameNotFoundException e) {
							Uri uri = Uri.parse("market://details?id=net.myojiyurai.myojiYayoi");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
					    }
					}
				});
				otherAppDialog.findViewById(R.id.bakumatsuButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiBakumatsu");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

						final PackageManager packageManager = getPackageManager();
						try {
							packageManager.getApplicationInfo("net.obdefen.myojiBakumatsu", 0);

					    	Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiBakumatsu");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
					    }catch (PackageManager.NameNotFoundException e) {
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiBakumatsu");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
					    }
					}
				});
				otherAppDialog.findViewById(R.id.sengokuButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSengoku");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

						final PackageManager packageManager = getPackageManager();
						try {
							packageManager.getApplicationInfo("net.obdefen.myojiSengoku", 0);

					    	Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSengoku");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
					    }catch (PackageManager.NameNotFoundException e) {
							Uri uri = Uri.parse("https://games.example/landingpage/Sengoku1/");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
					    }
					}
				});
				otherAppDialog.findViewById(R.id.samuraiDiagnosticButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSamuraiDiagnostic");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

						final PackageManager packageManager = getPackageManager();
						try {
							packageManager.getApplicationInfo("net.obdefen.myojiSamuraiDiagnostic", 0);

					    	Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSamuraiDiagnostic");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
					    }catch (PackageManager.NameNotFoundException e) {
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSamuraiDiagnostic");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
					    }
					}
				});
				// The remaining buttons follow the same install check but log no analytics event.
				otherAppDialog.findViewById(R.id.heianButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final PackageManager packageManager = getPackageManager();
						try {
							packageManager.getApplicationInfo("net.obdefen.myojiHeian", 0);

					    	Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiHeian");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
					    }catch (PackageManager.NameNotFoundException e) {
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiHeian");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
					    }
					}
				});
				otherAppDialog.findViewById(R.id.sengoku3Button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final PackageManager packageManager = getPackageManager();
						try {
							packageManager.getApplicationInfo("net.obdefen.myojiSengoku3", 0);

					    	Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSengoku3");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
					    }catch (PackageManager.NameNotFoundException e) {
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSengoku3");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
					    }
					}
				});
				otherAppDialog.findViewById(R.id.sengoku2Button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final PackageManager packageManager = getPackageManager();
						try {
							packageManager.getApplicationInfo("net.obdefen.myojiSengoku2", 0);

					    	Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSengoku2");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
					    }catch (PackageManager.NameNotFoundException e) {
							Uri uri = Uri.parse("https://games.example/landingpage/Sengoku2/");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
					    }
					}
				});
				otherAppDialog.findViewById(R.id.falconryButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final PackageManager packageManager = getPackageManager();
						try {
							packageManager.getApplicationInfo("net.obdefen.myojiFalconry", 0);

					    	Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiFalconry");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
					    }catch (PackageManager.NameNotFoundException e) {
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiFalconry");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
					    }
					}
				});
				otherAppDialog.findViewById(R.id.gempeiButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final PackageManager packageManager = getPackageManager();
						try {
							packageManager.getApplicationInfo("net.obdefen.myojiGempei", 0);

					    	Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiGempei");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
					    }catch (PackageManager.NameNotFoundException e) {
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiGempei");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
					    }
					}
				});
				otherAppDialog.findViewById(R.id.walkerButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final PackageManager packageManager = getPackageManager();
						try {
							packageManager.getApplicationInfo("net.obdefen.myojiWalker", 0);

					    	Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiWalker");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
					    }catch (PackageManager.NameNotFoundException e) {
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiWalker");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
					    }
					}
				});
				otherAppDialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View evt) {
						otherAppDialog.dismiss();
						isEvent = false;
					}
				});
				otherAppDialog.setOnCancelListener(dialog -> isEvent = false);
				otherAppDialog.show();
		    }
		});

		//サーバーからプレゼントを取得
		String presentMessages = "";
		// Sum of the points of all listed presents. A non-zero sum marks an event, so the timer
		// waits until the present dialogs are closed.
		long satisfactionSum = 0;
        try{
            String url = getText(R.string.https).toString()+getText(R.string.serverUrl).toString()
            		+"/myojiWorldWeb/presentJSON.htm?";
            ArrayList<NameValuePair> prms = new ArrayList<NameValuePair>();
            prms.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
            NetworkUtil networkUtil = new NetworkUtil();
            networkUtil.doGetHttp(url, prms);
            String result = networkUtil.getData();        	
            // Presents are processed only for a non-empty reply other than "fail", and only if no
            // dialog from the growth check already set isEvent.
            if(result!=null&&result.length()!=0&&!result.equals("fail")&&!isEvent){
            	List<Map> presentList = new ArrayList<Map>();
            	JSONArray jsonArray = new JSONArray(result);
                // Each entry is claimed on its own through applyPresent, which credits the points
                // only after the server confirms that entry; nothing is credited in this loop
                // itself.
                for(int j=0;j<jsonArray.length();j++){
                	Map present = new HashMap();
                	present.put("presentId", jsonArray.getJSONObject(j).getInt("presentId"));
                	present.put("message", jsonArray.getJSONObject(j).getString("message"));
                	present.put("points", jsonArray.getJSONObject(j).getInt("points"));
                	presentMessages=presentMessages+jsonArray.getJSONObject(j).getString("message")+" ";
                	satisfactionSum=satisfactionSum+jsonArray.getJSONObject(j).getInt("points");
                	presentList.add(present);
                	applyPresent(jsonArray.getJSONObject(j));
                }
                // isEvent is set after the claims have been started; the OK of a success dialog
                // clears it again.
                if(!presentList.isEmpty()&&satisfactionSum!=0){
                	isEvent = true;
                }
            }     
        }catch(Exception e){
        	e.printStackTrace();
        } 
    }
	
	/**
	 * Shows the mining history and blocks timed events until the dialog is closed with OK or back.
	 */
	OnClickListener diaHistoryListener = new OnClickListener(){
		@Override
		public void onClick(View evt) {
			isEvent = true;
			final List<Map> diaHistoryMaps = myojiWorldUserData.getDiaHistory();

			// The total in the header comes from a separate count query, not from adding up the
			// list rows.
			long diaCount = myojiWorldUserData.getDiaHistoryCount();
			
			final Dialog diaHistoryDialog =new Dialog(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
			diaHistoryDialog.setContentView(R.layout.dia_history_dialog);
			diaHistoryDialog.setTitle("これまでの採掘数");

		    FontFitTextView diaTextView = (FontFitTextView)diaHistoryDialog.findViewById(R.id.diaTextView);
		    diaTextView.setVisibility(View.VISIBLE);
		    diaTextView.setText("これまでに採掘した数(計"+diaCount+"個)");
		    				    
		    ListView listView = (ListView)diaHistoryDialog.findViewById(R.id.listView);
			//アダプタの作成
			final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			BaseAdapter baseAdapter = new BaseAdapter(){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					//リストひとつひとつに表示する内容を作成
					View view = layoutInflater.inflate(R.layout.dia_history_list, null);
					ImageView imageView = (ImageView)view.findViewById(R.id.imageView);

					//宝石の名前
					TextView productTitleTextView = (TextView)view.findViewById(R.id.nameTextView);
					//採掘した数
					TextView productDescTextView = (TextView)view.findViewById(R.id.descriptionTextView);		            		

					//画像のセット
					Map map = diaHistoryMaps.get(position);
					// dia_kind serves both as a drawable resource name and as the key for the
					// label. Kinds dia9 to dia11 share one label, and an unknown kind leaves the
					// layout's own text.
					imageView.setImageResource(getResources().getIdentifier(map.get("dia_kind").toString(), "drawable", getPackageName()));

					if(map.get("dia_kind").equals("dia1")){
						productTitleTextView.setText("ダイヤ");
					}else if(map.get("dia_kind").equals("dia2")){
						productTitleTextView.setText("エメラルド");
					}else if(map.get("dia_kind").equals("dia3")){
						productTitleTextView.setText("ゴールド");
					}else if(map.get("dia_kind").equals("dia4")){
						productTitleTextView.setText("サファイヤ");
					}else if(map.get("dia_kind").equals("dia5")){
						productTitleTextView.setText("ルビー");
					}else if(map.get("dia_kind").equals("dia6")){
						productTitleTextView.setText("大きいダイヤ");
					}else if(map.get("dia_kind").equals("dia7")){
						productTitleTextView.setText("もっと大きいダイヤ");
					}else if(map.get("dia_kind").equals("dia8")){
						productTitleTextView.setText("プラチナダイヤ");
					}else if(map.get("dia_kind").equals("dia9")){
						productTitleTextView.setText("ハートのダイヤ");
					}else if(map.get("dia_kind").equals("dia10")){
						productTitleTextView.setText("ハートのダイヤ");
					}else if(map.get("dia_kind").equals("dia11")){
						productTitleTextView.setText("ハートのダイヤ");
					}
					// The count is formatted with the default locale's grouping, e.g. 12345 shows
					// as 12,345 in an English locale.
					String countText = NumberFormat.getNumberInstance().format(Long.parseLong(map.get("dia_count").toString()));
					productDescTextView.setText(countText+"個");
		            return view;
		        }				    	            	
				@Override
				public Object getItem(int position) {
					return diaHistoryMaps.get(position);
				}
				@Override
				public int getCount() {
					return diaHistoryMaps.size();
				}
				@Override
				public long getItemId(int position) {
					return position;
				}
			};
			
			//アダプターをリストビューに登録
			listView.setAdapter(baseAdapter);

			
			diaHistoryDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View evt) {
					diaHistoryDialog.dismiss();
					isEvent = false;
				}
			});
			diaHistoryDialog.setOnCancelListener(dialog -> isEvent = false);

			diaHistoryDialog.show();
		}
	};
	
	/**
	 * Lists each office rank earned with its image and the time it was gained. Like the mining
	 * history, the dialog keeps isEvent set until OK or back.
	 */
	OnClickListener officeRankListener = new OnClickListener(){
		@Override
		public void onClick(View evt) {
			isEvent = true;
			final List<Map> officeRankMaps = myojiWorldUserData.getOfficeRankHistory();
			final Dialog officeRankDialog =new Dialog(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
			// Reuses the mining-history layouts; only the list content and title differ.
			officeRankDialog.setContentView(R.layout.dia_history_dialog);
			officeRankDialog.setTitle("官位の記録");

		    ListView listView = (ListView)officeRankDialog.findViewById(R.id.listView);
			//アダプタの作成
			final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			BaseAdapter baseAdapter = new BaseAdapter(){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					//リストひとつひとつに表示する内容を作成
					View view = layoutInflater.inflate(R.layout.dia_history_list, null);
					ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
					//官位の名前
					TextView productTitleTextView = (TextView)view.findViewById(R.id.nameTextView);
					//取得日
					TextView productDescTextView = (TextView)view.findViewById(R.id.descriptionTextView);
					//画像のセット
					Map map = officeRankMaps.get(position);
					int officeRank = Integer.parseInt(map.get("office_rank").toString());
					if(officeRank==1){
						imageView.setImageResource(R.drawable.office_rank1);
					}else if(officeRank==2){
						imageView.setImageResource(R.drawable.office_rank2);
					}else if(officeRank==3){
						imageView.setImageResource(R.drawable.office_rank3);
					}else if(officeRank==4){
						imageView.setImageResource(R.drawable.office_rank4);
					}else if(officeRank==5){
						imageView.setImageResource(R.drawable.office_rank5);
					}else if(officeRank==6){
						imageView.setImageResource(R.drawable.office_rank6);
					}else if(officeRank==7){
						//知事は都道府県のメダルを表示
		            		InputStream imageStream;
	    					try{
	    						// A governor row shows the medal of the prefecture stored with
	    						// that history row, not the player's current prefecture.
	    						imageStream = getResources().getAssets().open("prefectureMedal/prefectureMedal"+Integer.parseInt(map.get("prefecture").toString())+".png");
	    	    			    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);           
	    	    			    SoftReference<Bitmap> bitmapSoftReference = new SoftReference<Bitmap>(bitmap);
		    	      	        imageView.setImageBitmap(bitmapSoftReference.get());
	    	    			    imageStream.close();
	    					}catch(Exception e){}
					}else if(officeRank==8){
						imageView.setImageResource(R.drawable.office_rank8);
					}else if(officeRank==9){
						imageView.setImageResource(R.drawable.office_rank9);
					}else if(officeRank==10){
						imageView.setImageResource(R.drawable.office_rank10);
					}else if(officeRank==11){
						imageView.setImageResource(R.drawable.office_rank11);
					}else if(officeRank==12){
						imageView.setImageResource(R.drawable.office_rank12);
					}else if(officeRank==13){
						imageView.setImageResource(R.drawable.office_rank13);
					}else if(officeRank==14){
						imageView.setImageResource(R.drawable.office_rank14);
					}else if(officeRank==15){
						imageView.setImageResource(R.drawable.office_rank15);
					}else if(officeRank==16){
						imageView.setImageResource(R.drawable.office_rank16);
					}else if(officeRank==17){
						imageView.setImageResource(R.drawable.office_rank17);
					}else if(officeRank==18){
						imageView.setImageResource(R.drawable.office_rank18);
					}else if(officeRank==19){
						imageView.setImageResource(R.drawable.office_rank19);
					}					
					productTitleTextView.setText(map.get("office_rank_name").toString());
					
					// The time is stored as a numeric string of epoch milliseconds. Parsing
					// through double also accepts a decimal or exponent form before truncating to
					// long.
					double officeRankTime = Double.parseDouble(map.get("office_rank_date").toString());
					SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm" );
                    Date date = new Date((long)officeRankTime);
					productDescTextView.setText("取得日:"+ sdf.format(date));
		            return view;
		        }				    	            	
				@Override
				public Object getItem(int position) {
					return officeRankMaps.get(position);
				}
				@Override
				public int getCount() {
					return officeRankMaps.size();
				}
				@Override
				public long getItemId(int position) {
					return position;
				}
			};
			
			//アダプターをリストビューに登録
			listView.setAdapter(baseAdapter);

			
			officeRankDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View evt) {
					officeRankDialog.dismiss();
					isEvent = false;
				}
			});
			officeRankDialog.setOnCancelListener(dialog -> isEvent = false);

			officeRankDialog.show();
		}
	};
	
    /**
     * Opens the mining screen. The timer is stopped and isEvent set before leaving, so even a tick
     * already posted to mHandler starts no event during the switch, and this activity finishes.
     */
    OnClickListener harvestListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
    		if(timerTask!=null && mTimer!=null){
    			timerTask.cancel();
    			mTimer.cancel();
    	        timerTask = null;
    	        mTimer = null;
    		}
			
			isEvent = true;
			Intent intent = new Intent(VillageActivity.this, MineActivity.class);
    		startActivity(intent);
    		finish();
        }
    };


    /**
     * The prefecture stage needs office rank 7 or higher. Below that, a dialog explains and clears
     * isEvent, and only the allowed path stops the timer and leaves.
     */
    OnClickListener aroundPrefectureListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
			isEvent = true;

    		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    		int officeRank = 0;
    		if(settings.getInt("officeRank", 0)!=0)
    			officeRank = settings.getInt("officeRank", 0);
    		
    		if(officeRank<7){
    			new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle("制圧")
    			.setMessage("制圧ステージには「知事」になると進むことができます。\n頑張って村を大きくし、選挙のアイテムを準備しておきましょう。")
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					isEvent = false;
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
    		}else{
    			if(timerTask!=null && mTimer!=null){
    				timerTask.cancel();
    				mTimer.cancel();
    				timerTask = null;
    				mTimer = null;
    			}
    				
    			Intent intent = new Intent(VillageActivity.this, AroundPrefectureSelectActivity.class);
    			startActivity(intent);
    			finish();
    		}
    	}
    };


    /**
     * The world stage needs rank 8 or higher and at least 10 whole days since the first entry
     * returned for history kind "35". Without such an entry the day count stays 0 and the stage
     * stays locked.
     */
    OnClickListener countryListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
			isEvent = true;
    		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    		int officeRank = 0;
    		if(settings.getInt("officeRank", 0)!=0)
    			officeRank = settings.getInt("officeRank", 0);
    		
    		int kouyuPassedDays = 0;
			List<Map> villageHistoryList = myojiWorldUserData.getVillageHistory("35");
			if(villageHistoryList!=null&&villageHistoryList.size()>=1){
        		long afterTime = Long.parseLong(villageHistoryList.get(0).get("history_time").toString())/1000;
        		long now = System.currentTimeMillis()/1000;
    			// Whole days come from integer division of seconds, so 10 days minus one second
    			// counts as 9.
    			kouyuPassedDays = (int)((now-afterTime)/24/60/60);
    		}

    		if(officeRank<8||kouyuPassedDays==0||kouyuPassedDays<10){
    			new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle("世界制圧")
    			.setMessage("世界制圧ステージには「内閣総理大臣」に就任後しばらくすると進むことができます。")
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					isEvent = false;
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
    		}else{
    			if(timerTask!=null && mTimer!=null){
    				timerTask.cancel();
    				mTimer.cancel();
    				timerTask = null;
    				mTimer = null;
    			}
			
    			Intent intent = new Intent(VillageActivity.this, WorldActivity.class);
    			
    			// Days since the current rank was gained choose the starting area.
    			long officeRankTime = Long.parseLong(myojiWorldUserData.getOfficeRankHistory(officeRank).get("office_rank_date").toString());
    			long passedDays = (System.currentTimeMillis() - officeRankTime)/24/60/60/1000;

    			// Rank 19 starts in area 10. Ranks 9 to 18 start one area lower (rank-8) within 7
    			// days of promotion and at rank-7 afterwards, so rank 8 always gets area 1. E.g.
    			// rank 12 three days after promotion gets 4, and after a week gets 5.
    			if(officeRank==19){
    				intent.putExtra("area", 10);
    			}else if(passedDays<7&&officeRank!=8){
        				intent.putExtra("area", officeRank-8);
    			}else{
        				intent.putExtra("area", officeRank-7);
    			}
    			
    			startActivity(intent);
    			finish();
    		}
    	}
    };


    
    /**
     * Same exit pattern as the mining button, leading to the item shop.
     */
    OnClickListener sellerListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
    		if(timerTask!=null && mTimer!=null){
    			timerTask.cancel();
    			mTimer.cancel();
    	        timerTask = null;
    	        mTimer = null;
    		}
			
			isEvent = true;
			Intent intent = new Intent(VillageActivity.this, ItemVillageActivity.class);
    		startActivity(intent);
    		finish();
        }
    };
    
    /**
     * Enters move mode and leaves break mode; the next tap on a building in onTouchEvent then
     * selects it for moving.
     */
    OnClickListener carpenterListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
			moving = true;
			TextView putTextView = (TextView)findViewById(R.id.putTextView);
			putTextView.setVisibility(View.VISIBLE);
			putTextView.setText("※移動したい建物をタップして！");
			breaking = false;
        }
    };

    /**
     * Enters break mode and drops any half-done move: the selected building and the place and back
     * buttons are cleared and the map is redrawn without the preview.
     */
    OnClickListener breakListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
			breaking = true;
			TextView putTextView = (TextView)findViewById(R.id.putTextView);
			putTextView.setVisibility(View.VISIBLE);
			putTextView.setText("※壊したい建物をタップして！");
			Button putButton = (Button)findViewById(R.id.putButton);
			// The place button is hidden because break mode acts through the confirm dialog in
			// onTouchEvent, not through putListener.
			putButton.setVisibility(View.INVISIBLE);
			Button backButton = (Button)findViewById(R.id.backButton);
			backButton.setVisibility(View.INVISIBLE);
			
			movingBuilding = null;
			moving = false;
			villageView.invalidate();
        }
    };

    /**
     * Confirms the tile chosen in VillageView. A pending purchase is handled first, otherwise a
     * selected move. The target must still be free in the cached buildings list; if not, a dialog
     * asks for another tile and the mode stays active.
     */
    OnClickListener putListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
			if(purchaseBuilding!=null&&purchaseBuilding.get("buildingX") !=null&&purchaseBuilding.get("buildingY") !=null){
				int buildingX = Integer.parseInt(purchaseBuilding.get("buildingX").toString());
				int buildingY = Integer.parseInt(purchaseBuilding.get("buildingY").toString());
				Map oldBuilding = getBuilding(buildingX,buildingY);
				// getBuilding returns null for a free tile; the size check also treats an empty
				// row map as free.
				if(oldBuilding==null||oldBuilding.size()==0){
					// Satisfaction is summed before the insert so that the level change caused by
					// this one building can be measured below.
					int satisfactionBefore=0;
					satisfactionBefore = myojiWorldUserData.getSatisfactionBuildings();
					satisfactionBefore= satisfactionBefore+myojiWorldUserData.getSatisfactionItem();
					
					//建物を設置する
					myojiWorldUserData.insertBuilding(purchaseBuilding,buildingX,buildingY);

					//ユーザー設定を取得
					SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					//ダイヤ記録ファイルから現在の持ちダイヤを計算
					long diaCount = IneCrypt.getInePoints(VillageActivity.this);

					//ダイヤを使うなら（建物が無料のモノじゃなかったら）
					if(purchaseBuilding.get("item_price")!=null&&Integer.parseInt(purchaseBuilding.get("item_price").toString())!=0){
						//ダイヤ記録ファイルに反映させる
						IneCrypt.setInePoints(VillageActivity.this,diaCount-Integer.parseInt(purchaseBuilding.get("item_price").toString()));
						editor.commit();
						
						// The label shows the balance after the price is deducted; e.g. 5000 held
						// and a 1200 building shows 3800.
						TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
					    diaTextView.setText(diaCount-Integer.parseInt(purchaseBuilding.get("item_price").toString())+"\nダイヤ");
					}

					//設定した建物をアイテムとして使用済みにする
					myojiWorldUserData.useItem(purchaseBuilding);
					
			    	//音声を設定
			        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
					int ringerMode = audioManager.getRingerMode();
					// The knock sound plays only when the music setting is "1", which is also its
					// default.
					if(shortSound!=null&&settings.getString("music", "1").equals("1")){
						shortSound.start();
						shortSound.setOnCompletionListener(
					        new MediaPlayer.OnCompletionListener() {
					            @Override
					            public void onCompletion(MediaPlayer arg0) {
					            	
					            }});
			        }
					
					// A family waiting for this house joins only if it now fits, e.g. population
					// 95 plus a family of 3 needs a maximum of at least 98. Otherwise the fields
					// stay set and it is tried again at the next placement.
					if(insertResidentMyoji!=null&&insertResidentMyoji.length()!=0){
						int maxPopulation = 0;
				    	//プレイヤーの記録を取得
						int population = myojiWorldUserData.getPopulation();

						maxPopulation = myojiWorldUserData.getMaxPopulation();
						
						if(population+insertResidentNum<=maxPopulation){
                    			// Domestic visitors carry comming_kind "100" and join as kind "4";
                    			// foreign families keep their country code plus 100 as their kind.
                    			if(Integer.parseInt(comming_kind)>100){
									myojiWorldUserData.insertResident(insertResidentMyoji,insertResidentNum,comming_kind,"0","0");
                    			}else{
                    				myojiWorldUserData.insertResident(insertResidentMyoji,insertResidentNum,"4","0","0");
                    			}
							
							//記録に残す
							myojiWorldUserData.insertVillageHistory(insertResidentMyoji+"家が村に加わりました!", "16");
							isEvent = true;
							new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
			    			.setCancelable(false)
			    			.setTitle("")
			    			.setMessage(insertResidentMyoji+"家が村に加わりました!")
			    			.setNegativeButton("OK", new DialogInterface.OnClickListener(){
			    				public void onClick(DialogInterface dialog,int btn){
			    					isEvent = false;
			    				}
			    	    	}).show().setCanceledOnTouchOutside(false);						
							insertResidentMyoji = null;
							insertResidentNum = 0;
							insertResidentKind = null;
						}
					}
					// Only values 1 to 9 are saved. The field is then cleared so a later placement
					// does not save it again.
					if(comeFamousId!=0&&comeFamousId<10){
						editor.putInt("comeFamousId",comeFamousId);
						editor.commit();
						comeFamousId = 0;
					}
					// For a paid building the spend is recorded twice: pointRecordsInsert and the
					// usage history of kind "1" both get the negative price and the new balance.
					if(purchaseBuilding.get("item_price")!=null&&Integer.parseInt(purchaseBuilding.get("item_price").toString())!=0){
				    	//ダイヤの使用を記録
				    	pointRecordsInsert(diaCount-Integer.parseInt(purchaseBuilding.get("item_price").toString()),
				    			-Integer.parseInt(purchaseBuilding.get("item_price").toString()),
				    			"03",Integer.parseInt(purchaseBuilding.get("item_id").toString()));
				    	
						myojiWorldUserData.insertDiaUseHistory("1", 
								purchaseBuilding.get("item_name").toString(), purchaseBuilding.get("item_kind").toString(),
								purchaseBuilding.get("item_image").toString(), -Integer.parseInt(purchaseBuilding.get("item_price").toString()), 
								diaCount-Integer.parseInt(purchaseBuilding.get("item_price").toString()));
					}
					
					//建物を変数に入れなおし
					buildings = myojiWorldUserData.getBuilding();
					Button putButton = (Button)findViewById(R.id.putButton);
					putButton.setVisibility(View.INVISIBLE);
    				TextView putTextView = (TextView)findViewById(R.id.putTextView);
    				putTextView.setVisibility(View.INVISIBLE);
					
					
			        
			        // The move and demolish buttons follow ownership again, since the building
			        // just placed may be 177 or 178.
			        ImageButton carpenterImageButton = (ImageButton)findViewById(R.id.carpenterImageButton);
			        if(myojiWorldUserData.isOwnedBuilding(177)){
			        	carpenterImageButton.setVisibility(View.VISIBLE);
			        }else{
			        	carpenterImageButton.setVisibility(View.INVISIBLE);
			        }
			        ImageButton breakImageButton = (ImageButton)findViewById(R.id.breakImageButton);
			        if(myojiWorldUserData.isOwnedBuilding(178)){
			        	breakImageButton.setVisibility(View.VISIBLE);
			        }else{
			        	breakImageButton.setVisibility(View.INVISIBLE);
			        }
					
					int satisfactionAfter = myojiWorldUserData.getSatisfactionBuildings();
					//満足度イベント処理
					satisfactionAfter= satisfactionAfter+myojiWorldUserData.getSatisfactionItem();
					// satisfactionBefore holds the satisfaction total from before placement. Levels
					// are the totals divided by 100, and a dialog appears only when placement
					// crosses a hundred. For example, 280 → 310 moves level 2 to 3.
					int levelBefore = satisfactionBefore/100;
					int levelAfter = satisfactionAfter/100;

					if(levelBefore==levelAfter){
						// With no level change the purchase is cleared at once, which ends
						// purchase mode and lets update() start events again.
						purchaseBuilding=null;
					}else if(levelAfter%3==0&&levelAfter>settings.getInt("satisfactionLevel",0)){
						Map item = myojiWorldData.getItem(333+(int)(Math.random() * 10));
						myojiWorldUserData.insertItem(item);
						
						final Dialog resultDialog = new Dialog(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
				        resultDialog.setContentView(R.layout.result_dialog);
				        resultDialog.setTitle(null);

				        TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
				        titleTextView.setText("");
				        TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
						messageTextView.setText("村人の満足度レベルが"+levelAfter+"に上がり、"+item.get("item_name")+"を手に入れました！");
						
						try{
							String directory = "";
			    			if(item.get("item_kind").toString().equals("1")){
			    				directory = "item/1/";
			    			}else if(item.get("item_kind").toString().equals("2")||item.get("item_kind").toString().equals("3")){
			    				directory = "item/2/";
			    			}else if(item.get("item_kind").toString().equals("4")){
			    				directory = "item/4/";
			    			}else if(item.get("item_kind").toString().equals("5")){
			    				directory = "item/5/";
			    			}else if(item.get("item_kind").toString().equals("6")){
			    				directory = "item/6/";
			    			}

			    			InputStream imageStream = getResources().getAssets().open(directory+item.get("item_image").toString());
			    			Bitmap bitmap = BitmapFactory.decodeStream(imageStream);           
				      	    SoftReference<Bitmap> bitmapSoftReference = new SoftReference<Bitmap>(bitmap);

				      	    ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
						    imageView.setImageBitmap(bitmapSoftReference.get());
						    imageStream.close();
			      	   }catch(Exception e){}

						resultDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View evt) {
								resultDialog.dismiss();
								// In both level dialogs purchaseBuilding is cleared only when the
								// dialog closes, which keeps update() from starting an event on
								// top of it.
								purchaseBuilding=null;
							}
						});
						resultDialog.setOnCancelListener(dialog -> purchaseBuilding=null);
						resultDialog.show();
						// The stored level is raised immediately, so the same multiple of 3 cannot
						// grant a second item.
						editor.putInt("satisfactionLevel",levelAfter);
						editor.commit();
						myojiWorldUserData.insertVillageHistory("村人の満足度レベルが"+levelAfter+"に上がり、"+item.get("item_name")+"を手に入れました！", "20");
					}else{
				    	new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
				    	.setCancelable(false)
				    	.setTitle("満足度")
				    	.setMessage("村人の満足度レベルが"+levelAfter+"に上がりました！")
				    	.setNegativeButton("OK", new DialogInterface.OnClickListener()
				    	{
				    		public void onClick(DialogInterface dialog,int btn)
				    		{
				    			purchaseBuilding=null;
				    		}
				    	}).show().setCanceledOnTouchOutside(false);
						editor.putInt("satisfactionLevel",levelAfter);
						editor.commit();
						myojiWorldUserData.insertVillageHistory("村人の満足度レベルが"+levelAfter+"に上がりました！", "20");
					}
				}else{
					new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
	    			.setCancelable(false)
	    			.setTitle(purchaseBuilding.get("item_name").toString())
	    			.setMessage("この場所には建てられません。別な場所を選んでください。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener(){
	    				public void onClick(DialogInterface dialog,int btn){
	    					
	    				}
	    	    	}).show().setCanceledOnTouchOutside(false);
				}
			}else if(movingBuilding!=null&&movingBuilding.get("buildingX") !=null&&movingBuilding.get("buildingY") !=null){
				// In the move case, buildingX and buildingY hold the target tile set by taps,
				// while position_x and position_y hold the building's current tile.
				int buildingX = Integer.parseInt(movingBuilding.get("buildingX").toString());
				int buildingY = Integer.parseInt(movingBuilding.get("buildingY").toString());
				Map oldBuilding = getBuilding(buildingX,buildingY);
				if(oldBuilding==null||oldBuilding.size()==0){
					//建物を移動する
					myojiWorldUserData.insertBuilding(movingBuilding,buildingX,buildingY);

					// The new row is already inserted at the target, and the target was checked
					// free, so deleting by the old position removes only the building's previous
					// tile.
					int positionX=Integer.parseInt(movingBuilding.get("position_x").toString());
					int positionY=Integer.parseInt(movingBuilding.get("position_y").toString());
					
					//今までの建物を抹消
					myojiWorldUserData.deleteBuilding(positionX,positionY);
					
					//ユーザー設定を取得
					SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	
			    	//音声を設定
			        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
					int ringerMode = audioManager.getRingerMode();
					if(shortSound!=null&&settings.getString("music", "1").equals("1")){
						shortSound.start();
						shortSound.setOnCompletionListener(
					        new MediaPlayer.OnCompletionListener() {
					            @Override
					            public void onCompletion(MediaPlayer arg0) {
					            	
					            }});
			        }
														
					// Clearing movingBuilding and moving ends move mode; the list reload lets
					// onDraw and getBuilding see the building at its new tile.
					movingBuilding = null;
					
					//建物を変数に入れなおし
					buildings = myojiWorldUserData.getBuilding();
					Button putButton = (Button)findViewById(R.id.putButton);
					putButton.setVisibility(View.INVISIBLE);
					Button backButton = (Button)findViewById(R.id.backButton);
					backButton.setVisibility(View.INVISIBLE);
    				TextView putTextView = (TextView)findViewById(R.id.putTextView);
    				putTextView.setVisibility(View.INVISIBLE);
			        
					moving = false;
					villageView.invalidate();					
				}else{
					new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
	    			.setCancelable(false)
	    			.setTitle(movingBuilding.get("item_name").toString())
	    			.setMessage("この場所には移動できません。別な場所を選んでください。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener(){
	    				public void onClick(DialogInterface dialog,int btn){
	    					
	    				}
	    	    	}).show().setCanceledOnTouchOutside(false);
				}
			}
        }
    };    
    
    /**
     * Cancels the selected move but keeps move mode, so the next tap on a building selects again.
     */
    OnClickListener backListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
			movingBuilding = null;
			TextView putTextView = (TextView)findViewById(R.id.putTextView);
			putTextView.setText("※移動したい建物をタップして！");
    		Button putButton = (Button)findViewById(R.id.putButton);
    		putButton.setVisibility(View.INVISIBLE);
    		Button backButton = (Button)findViewById(R.id.backButton);
    		backButton.setVisibility(View.INVISIBLE);
			villageView.invalidate();

        }
    };


    /**
     * Same exit pattern, leading to the resident list.
     */
    OnClickListener residentListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
    		if(timerTask!=null && mTimer!=null){
    			timerTask.cancel();
    			mTimer.cancel();
    	        timerTask = null;
    	        mTimer = null;
    		}
			
			isEvent = true;
			Intent intent = new Intent(VillageActivity.this, ResidentListActivity.class);
    		startActivity(intent);
    		finish();
        }
    };
    /**
     * Item menu. The timer stops while the menu is open; picking an entry opens that screen and
     * finishes, and cancelling clears isEvent and starts a fresh timer.
     */
    OnClickListener menuMainListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
    		if(timerTask!=null && mTimer!=null){
    			timerTask.cancel();
    			mTimer.cancel();
    	        timerTask = null;
    	        mTimer = null;
    		}
			isEvent = true;
			final String[] menuItems = {"所有アイテム","アイテム購入","交換","村の財政記録"};
		    
			AlertDialog.Builder menuDialog = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
			menuDialog.setTitle("アイテム")
			.setItems(menuItems, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(mTimer!=null){
						mTimer.cancel();
					}
					if(which==0){
						Intent intent = new Intent(VillageActivity.this, ItemOwnActivity.class);
			    		startActivity(intent);
			    		finish();
					}else if(which==1){
						Intent intent = new Intent(VillageActivity.this, ItemVillageActivity.class);
			    		startActivity(intent);
			    		finish();
					}else if(which==2){
						Intent intent = new Intent(VillageActivity.this, ItemChangeActivity.class);
			    		startActivity(intent);
			    		finish();
					}else if(which==3){
						Intent intent = new Intent(VillageActivity.this, DiaHistoryActivity.class);
			    		startActivity(intent);
			    		finish();
					}
				}
			});
			menuDialog.setCancelable(true);
			// Cancelling is the only way back to the village from this menu, so it is also the
			// only place besides onCreate that creates a timer.
			menuDialog.setOnCancelListener(dialog -> {
				isEvent = false;
				timerTask = new MyTimerTask();
				mTimer = new Timer(true);
				mTimer.schedule(timerTask, 3*1000, 5*1000);
			});
			menuDialog.create();
			menuDialog.show();
		}
	};
	/**
	 * Same exit pattern, leading to the village detail screen.
	 */
	OnClickListener menuVillageListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
    		if(timerTask!=null && mTimer!=null){
    			timerTask.cancel();
    			mTimer.cancel();
    	        timerTask = null;
    	        mTimer = null;
    		}
			
			isEvent = true;
			Intent intent = new Intent(VillageActivity.this, VillageDetailActivity.class);
    		startActivity(intent);
    		finish();
    	}
	};
	/**
	 * Same exit pattern, leading to the ranking list.
	 */
	OnClickListener menuRankingListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
    		if(timerTask!=null && mTimer!=null){
    			timerTask.cancel();
    			mTimer.cancel();
    	        timerTask = null;
    	        mTimer = null;
    		}
			
			isEvent = true;
			Intent intent = new Intent(VillageActivity.this, RankingListActivity.class);
    		startActivity(intent);
    		finish();
    	}
	};
	/**
	 * Same exit pattern, leading to the charge screen.
	 */
	OnClickListener menuChargeListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
	    		if(timerTask!=null && mTimer!=null){
	    			timerTask.cancel();
	    			mTimer.cancel();
	    	        timerTask = null;
	    	        mTimer = null;
	    		}
				
				isEvent = true;
				Intent intent = new Intent(VillageActivity.this, ChargeActivity.class);
		   		startActivity(intent);
	    		finish();
	    	}
	};
	/**
	 * Same exit pattern, leading to the how-to-use screen.
	 */
	OnClickListener menuHowToUseListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
    		if(timerTask!=null && mTimer!=null){
    			timerTask.cancel();
    			mTimer.cancel();
    	        timerTask = null;
    	        mTimer = null;
    		}
			
			isEvent = true;
			Intent intent = new Intent(VillageActivity.this, HowToUseActivity.class);
    		startActivity(intent);
    		finish();
    	}
	};
	/**
	 * Same exit pattern, leading to the thread view.
	 */
	OnClickListener menuBbsListener = new OnClickListener(){
    	@Override
        public void onClick(View v) {
    		if(timerTask!=null && mTimer!=null){
    			timerTask.cancel();
    			mTimer.cancel();
    	        timerTask = null;
    	        mTimer = null;
    		}

			isEvent = true;
			Intent intent = new Intent(VillageActivity.this, ThreadViewActivity.class);
    		startActivity(intent);
    		finish();
    	}
	};
    
	/**
	 * Runs on the main thread every 5 seconds. When no event is active, it tests the events in a
	 * fixed priority order, starts only the first that is due and sets isEvent so later ticks
	 * wait. Events that open another screen save their timestamp only when OK is pressed and then
	 * finish this activity. Events that stay on this screen clear isEvent from their own dialog.
	 */
	void update(){
		long now = System.currentTimeMillis();
		if(!isEvent){
			myojiWorldUserData.getMaxDia();
			int decreaseVisit = (int)myojiWorldUserData.getDecreaseVisit();
			int decreaseGovernment = (int)myojiWorldUserData.getDecreaseGovernment();
			int decreaseGod = (int)myojiWorldUserData.getDecreaseGod();
			// The reductions are percentages of an event's interval, capped at 90, so an interval
			// never drops below a tenth; e.g. the 20-minute visit with 90 becomes 2 minutes.
			if(decreaseVisit>=90){
				decreaseVisit=90;
			}
			if(decreaseGovernment>=90){
				decreaseGovernment=90;
			}
			if(decreaseGod>=90){
				decreaseGod=90;
			}
			
			int thisPopulation = myojiWorldUserData.getPopulation();
			int nowOfficeRank = 0;
			// settings and editor are not declared in this class; they are inherited members, used
			// here in place of the locals that onCreate created.
			if(settings.getInt("officeRank", 0)!=0)
				nowOfficeRank = settings.getInt("officeRank", 0);
			
			
			long lastCommingUpTime = 0;
			if(settings.getLong("lastCommingUpTime", 0)!=0)
			lastCommingUpTime = settings.getLong("lastCommingUpTime", 0);
        
		    //日付を算出
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
			Date nowDate = new Date(System.currentTimeMillis());
			int date = Integer.parseInt(sdfDate.format(nowDate));
			//14時以降は午後扱い
			int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// dateAP packs the yyyyMMdd number and a half-day flag into one int: for a day value D
			// it is D*10 before 14:00 and D*10+1 from 14:00, so the login bonus can be granted
			// twice a day.
			int dateAP = date*10+(h>=14?1:0);

			// On the first run both markers are set one below the current value, so both day
			// checks below are due at once.
			if(settings.getInt("loginBonusDateAP", 0)==0){
				//過去を設定しておく
				editor.putInt("loginBonusDateAP", dateAP-1);
				editor.commit();
			}
			if(settings.getInt("loginBonusDate", 0)==0){
				//過去を設定しておく
				editor.putInt("loginBonusDate", date-1);
				editor.commit();
			}
				
			myojiWorldUserData.getChurch();
				
			// The first tick only records the time. The review request comes 30 days later, and
			// again every 30 days, timed from when it was last requested.
			if(settings.getLong("evalDialogTime", 0)==0){
				editor.putLong("evalDialogTime", now);
				editor.commit();
			}
			
        	if(settings.getLong("evalDialogTime", 0) + 1000l*60l*60l*24l*30l<now&&purchaseBuilding==null&&!moving&&!breaking){
					isEvent = true;
					ReviewManager manager = ReviewManagerFactory.create(VillageActivity.this);
					Task<ReviewInfo> request = manager.requestReviewFlow();
					// isEvent is cleared when the review flow finishes or the request fails; the
					// in-app review API decides on its own whether anything is shown.
					request.addOnCompleteListener(task -> {
						if (task.isSuccessful()) {
							// We can get the ReviewInfo object
							ReviewInfo reviewInfo = task.getResult();
							Task<Void> flow = manager.launchReviewFlow(VillageActivity.this, reviewInfo);
							flow.addOnCompleteListener(task2 -> isEvent = false);
						} else {
							isEvent = false;
						}
					});
	        	editor.putLong("evalDialogTime", now);
				editor.commit();
        	}else if(battleTime + 1000l*60l*15l<now&&purchaseBuilding==null&&!moving&&!breaking){
        		// Thieves come 15 minutes after battleTime. The field is set only in onCreate, so
        		// the time saved here on OK takes effect when this activity is created again after
        		// the battle screen.
        		isEvent = true;
        		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle("")
    			.setMessage("村に窃盗団が現れました")
    			.setPositiveButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					// The time is saved only on OK. If the activity is destroyed before that,
    					// the stored time is unchanged and the thieves are due again on the next
    					// launch.
    					editor.putLong("battleTime", System.currentTimeMillis());
        				editor.commit();
    					Intent intent = new Intent(VillageActivity.this, BattleActivity.class);
    		    		startActivity(intent);
    		    		finish();
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
        		
        	}else if(visitTime + 1000l*60l*20l-decreaseVisit*1000l*60l*20l/100<now&&purchaseBuilding==null&&!moving&&!breaking){
        		//村人来訪処理
    			isEvent = true;
    			// The visitor interval is 20 minutes shortened by decreaseVisit percent, e.g. 25
    			// gives 15 minutes; visitEvent moves visitTime forward only when the player
    			// answers.
    			visitEvent();
        	}else if(lastCommingUpTime + 1000l*60l*60l*24l*4l<now&&purchaseBuilding==null&&!moving&&!breaking&&thisPopulation>=5&&myojiWorldUserData.getRevolutionResident().length()!=0){
        		//反乱イベント
    			isEvent = true;
        		// A revolt needs 4 days since lastCommingUpTime, at least 5 residents and a family
        		// named by getRevolutionResident.
        		revoltEvent();
    			revoltTime = now;
        	}else if(thisPopulation>nowOfficeRank*50&&governmentTime + 1000l*60l*60l*24l*4l-decreaseGovernment*1000l*60l*60l*24l*4l/100l<now&&purchaseBuilding==null&&!moving&&!breaking&&nowOfficeRank<7){
    			//為政者イベント処理
    			isEvent = true;
        		// The government envoy comes only below rank 7 and when the population exceeds 50
        		// per rank, e.g. rank 3 needs more than 150. Its interval is 4 days minus
        		// decreaseGovernment percent.
        		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle("")
    			.setMessage("政府から使者が来ました")
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					// Saved only on OK, like the other screen-changing events, so an envoy
    					// left unanswered is due again on the next launch.
    					editor.putLong("governmentTime", System.currentTimeMillis());
        				editor.commit();
    					Intent intent = new Intent(VillageActivity.this, GovernmentActivity.class);
    		    		startActivity(intent);
    		    		finish();
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
        	}else if(godTime + 1000l*60l*30l-1000l*60l*30l*decreaseGod/100<now&&purchaseBuilding==null&&!moving&&!breaking){
    			//神様イベント処理
    			isEvent = true;
        		// The god interval is 30 minutes minus decreaseGod percent, e.g. 50 gives 15
        		// minutes.
        		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle("")
    			.setMessage("神様が現れました")
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					editor.putLong("godTime", System.currentTimeMillis());
        				editor.commit();
    					Intent intent = new Intent(VillageActivity.this, GodActivity.class);
    					startActivity(intent);
    					finish();
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
        	}else if(comeOverTime + 1000l*60l*60l*24l*10l<now&&purchaseBuilding==null&&!moving&&!breaking){
    			//ノーベル賞技術団処理
    			isEvent = true;
        		// A fixed 10-day interval with no reductions.
        		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle("")
    			.setMessage("ノーベル賞技術団がやってきました")
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					editor.putLong("comeOverTime", System.currentTimeMillis());
        				editor.commit();
    					Intent intent = new Intent(VillageActivity.this, ComeOverActivity.class);
    					startActivity(intent);
    					finish();
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
        	}else if(nowOfficeRank>=7&&touristDivisionTime + 1000l*60l*60l*24l*5l<now&&purchaseBuilding==null&&!moving&&!breaking){
    			//観光課処理
    			isEvent = true;
    			
    			// A random prefecture from 1 to 47. If it equals the player's own, it shifts by
    			// one toward the middle so it stays in range, e.g. own 47 becomes 46 and own 1
    			// becomes 2.
    			int prefectureCd = (int)(Math.random() * 47) + 1;
    			if(Integer.parseInt(settings.getString("prefecture", "1"))==prefectureCd){
    				//自分の都道府県なら隣の都道府県にする
    				if(prefectureCd<24){
    					prefectureCd += 1;
    				}else{
    					prefectureCd -= 1;
    				}
    			}
    			
            	final String[] prefectures= new String[]{"","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県",
            			"茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県","新潟県",
            			"富山県","石川県","福井県","山梨県","長野県","岐阜県","静岡県","愛知県",
            			"三重県","滋賀県","京都府","大阪府","兵庫県","奈良県","和歌山県","鳥取県",
            			"島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県",
            			"福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県"
            			};
            	final int prefectureCdFinal = prefectureCd;
            	
        		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle(prefectures[prefectureCd]+"の観光課")
    			.setMessage(prefectures[prefectureCd]+"の観光課から名産品が届きました")
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					// The prefecture code chosen for this dialog goes to the next screen, so
    					// the gift matches the name shown.
    					editor.putLong("touristDivisionTime", System.currentTimeMillis());
        				editor.commit();
    					Intent intent = new Intent(VillageActivity.this, TouristDivisionActivity.class);
    					intent.putExtra("prefectureCd", prefectureCdFinal);
    					startActivity(intent);
    					finish();
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
        	}else if(nowOfficeRank>=8&&worldTouristDivisionTime + 1000l*60l*60l*24l*7l<now&&purchaseBuilding==null&&!moving&&!breaking){
    			//観光局処理
    			isEvent = true;
    			
    			// The country pool widens with the number of controlled plus allied countries:
    			// codes 1 to 11 below 11, 1 to 19 below 19, and 1 to 28 from 19 up to 85. Draws
    			// repeat until the country has a tourist item.
    			int allianceCountry=myojiWorldUserData.getUnderControllCountry()+myojiWorldUserData.getAllianceCountry();

    			Map countryJson = null;
    			int countryCd = 1;
    			boolean loopFlg = true;
    			while(loopFlg){
    				if(allianceCountry<11){
        				countryCd = (int)(Math.random() * 11) + 1;    					
    				}else if(allianceCountry<19){
        				countryCd = (int)(Math.random() * 19) + 1;    					
    				}else if(allianceCountry<28){
        				countryCd = (int)(Math.random() * 28) + 1;    					
    				}else if(allianceCountry<38){
        				countryCd = (int)(Math.random() * 28) + 1;    					
    				}else if(allianceCountry<48){
        				countryCd = (int)(Math.random() * 28) + 1;    					
    				}else if(allianceCountry<59){
        				countryCd = (int)(Math.random() * 28) + 1;    					
    				}else if(allianceCountry<68){
        				countryCd = (int)(Math.random() * 28) + 1;    					
    				}else if(allianceCountry<80){
        				countryCd = (int)(Math.random() * 28) + 1;    					
    				}else if(allianceCountry<86){
        				countryCd = (int)(Math.random() * 28) + 1;    					
    				}

    				countryJson = myojiWorldData.getCountry(countryCd);
    				
    				// A country whose tourist_item_id is 0 has no gift, so the loop draws another
    				// code.
    				if(Integer.parseInt(countryJson.get("tourist_item_id").toString())!=0){
    					loopFlg = false;
    				}
    			}    			

            	final int countryCdFinal = countryCd;
            	
        		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle(countryJson.get("country_name")+"の観光局")
    			.setMessage(countryJson.get("country_name")+"の観光局から名産品が届きました")
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					editor.putLong("worldTouristDivisionTime", System.currentTimeMillis());
        				editor.commit();
    					Intent intent = new Intent(VillageActivity.this, WorldTouristDivisionActivity.class);
    					intent.putExtra("countryCd", countryCdFinal);
    					startActivity(intent);
    					finish();
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
        	}else if(nowOfficeRank>=7&&thisPopulation>=500&&railwayTime + 1000l*60l*60l*24l*7l<now&&purchaseBuilding==null&&!moving&&!breaking){
    			//鉄道建設事業処理
    			isEvent = true;
    			
        		// The railway company needs rank 7 and at least 500 residents and comes every 7
        		// days.
        		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle("")
    			.setMessage("鉄道会社が鉄道を敷設したいとやってきました")
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					editor.putLong("railwayTime", System.currentTimeMillis());
        				editor.commit();
    					Intent intent = new Intent(VillageActivity.this, RailwayActivity.class);
    					startActivity(intent);
    					finish();
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
        	}else if(nowOfficeRank>=7&&thisPopulation>=700&&mlitTime + 1000l*60l*60l*24l*7l<now&&purchaseBuilding==null&&!moving&&!breaking){
    			//国土交通省建設事業処理
    			isEvent = true;
    			
        		// The ministry visit needs rank 7, at least 700 residents and 7 days since
        		// mlitTime.
        		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle("")
    			.setMessage("国土交通省が国道を通したいとやってきました")
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					editor.putLong("mlitTime", System.currentTimeMillis());
        				editor.commit();
    					Intent intent = new Intent(VillageActivity.this, MlitActivity.class);
    					startActivity(intent);
    					finish();
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
        	}else if(stockMarketTime + 1000l*60l*60l*24l*4l<now&&myojiWorldUserData.isOwnedBuilding(350)&&purchaseBuilding==null&&!moving&&!breaking){
    			//証券取引所処理
    			isEvent = true;
    			
        		// The exchange envoy comes only while building 350 is owned, every 4 days.
        		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle("")
    			.setMessage("証券取引所の使者がやってきました")
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					editor.putLong("stockMarketTime", System.currentTimeMillis());
        				editor.commit();
    					Intent intent = new Intent(VillageActivity.this, StockMarketActivity.class);
    					startActivity(intent);
    					finish();
    				}
    	    	}).show().setCanceledOnTouchOutside(false);
        	}else if(researchTime + 1000l*60l*60l*24l*7l<now&&myojiWorldUserData.isOwnedBuilding(598)&&purchaseBuilding==null&&!moving&&!breaking){
    			//研究所処理
    			isEvent = true;
    			// Research stays on this screen, and its time is saved before the dialog, so a
    			// closed app does not repeat the award. One of items 594 to 597 is chosen.
    			researchTime = System.currentTimeMillis();
    			editor.putLong("researchTime", researchTime);
   				editor.commit();
    			
    			Map item = myojiWorldData.getItem(594+(int)(Math.random() * 4));
    			
				// One copy of the same item is given per owned building 598, e.g. three labs give
				// three copies.
				for(int m=0;m<myojiWorldUserData.getBuildingCount(598);m++){
					
					myojiWorldUserData.insertItem(item);
				}
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
		        resultDialog.setContentView(R.layout.result_dialog);
		        resultDialog.setTitle("研究所");

		        TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
			        titleTextView.setText("魔法の粉ができました！");
		        TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
				messageTextView.setText("研究所から"+item.get("item_name")+"を手に入れました！");

				try{
					String directory = "";
	    			if(item.get("item_kind").toString().equals("1")){
	    				directory = "item/1/";
	    			}else if(item.get("item_kind").toString().equals("2")||item.get("item_kind").toString().equals("3")){
	    				directory = "item/2/";
	    			}else if(item.get("item_kind").toString().equals("4")){
	    				directory = "item/4/";
	    			}else if(item.get("item_kind").toString().equals("5")){
	    				directory = "item/5/";
	    			}else if(item.get("item_kind").toString().equals("6")){
	    				directory = "item/6/";
	    			}

	    			InputStream imageStream = getResources().getAssets().open(directory+item.get("item_image").toString());
	    			Bitmap bitmap = BitmapFactory.decodeStream(imageStream);           
		      	    SoftReference<Bitmap> bitmapSoftReference = new SoftReference<Bitmap>(bitmap);

		      	    ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
				    imageView.setImageBitmap(bitmapSoftReference.get());
				    imageStream.close();
	      	   }catch(Exception e){}

				resultDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View evt) {
						resultDialog.dismiss();
						isEvent = false;
					}
				});
				resultDialog.setOnCancelListener(dialog -> isEvent = false);
				resultDialog.show();
				
		    	//音声を設定
		        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
				// The coin sound follows the same music setting as the knock sound.
				if(shortSound2!=null&&settings.getString("music", "1").equals("1")){
					shortSound2.start();
					shortSound2.setOnCompletionListener(
				        new MediaPlayer.OnCompletionListener() {
				            @Override
				            public void onCompletion(MediaPlayer arg0) {
				            	
				            }});
		        }
				myojiWorldUserData.insertVillageHistory("研究所から"+item.get("item_name")+"を手に入れました！", "43");
				return;
    		}else if(fruitsTime + 1000l*60l*60l*24l*6l<now&&purchaseBuilding==null&&!moving&&!breaking
    				&&date%7==1&&myojiWorldUserData.isOwnedBuilding(176)){
    			//果物処理
				isEvent = true;
				// The produce visitors share a six-day interval, and each needs its building. The
				// yyyyMMdd number modulo 7 picks which one may come that day: 1 fruits with 176, 2
				// rice with 184, 3 vegetables with 183, 5 well with 188 and 6 farming with 189.
				// The remainder is not a weekday.
				new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("村人が訪ねてきました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int btn)
					{
						editor.putLong("fruitsTime", System.currentTimeMillis());
						editor.commit();
						Intent intent = new Intent(VillageActivity.this, FruitsActivity.class);
						startActivity(intent);
						finish();
					}
					}).show().setCanceledOnTouchOutside(false);
				return;
			}else if(riceTime + 1000l*60l*60l*24l*6l<now&&purchaseBuilding==null&&!moving&&!breaking
					&&date%7==2&&myojiWorldUserData.isOwnedBuilding(184)){
					//米処理
					isEvent = true;
					// Rice visitor, on days whose date number leaves remainder 2, while building
					// 184 is owned.
					new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
					.setCancelable(false)
					.setTitle("")
					.setMessage("村人が訪ねてきました")
					.setNegativeButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int btn)
						{
							editor.putLong("riceTime", System.currentTimeMillis());
							editor.commit();
							Intent intent = new Intent(VillageActivity.this, RiceActivity.class);
							startActivity(intent);
							finish();
						}
						}).show().setCanceledOnTouchOutside(false);
					return;
    		}else if(vegetableTime + 1000l*60l*60l*24l*6l<now&&purchaseBuilding==null&&!moving&&!breaking
    				&&date%7==3&&myojiWorldUserData.isOwnedBuilding(183)){
    			//野菜処理
				isEvent = true;
				// Vegetable visitor, on days with remainder 3, while building 183 is owned.
				new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("村人が訪ねてきました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int btn)
					{
						editor.putLong("vegetableTime", System.currentTimeMillis());
						editor.commit();
						Intent intent = new Intent(VillageActivity.this, VegetableActivity.class);
						startActivity(intent);
						finish();
					}
					}).show().setCanceledOnTouchOutside(false);
				return;
		    }else if(wellTime + 1000l*60l*60l*24l*6l<now&&purchaseBuilding==null&&!moving&&!breaking
    				&&date%7==5&&myojiWorldUserData.isOwnedBuilding(188)){
    			//井戸水処理
				isEvent = true;
				// Well visitor, on days with remainder 5, while building 188 is owned.
				new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("村人が訪ねてきました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int btn)
					{
						editor.putLong("wellTime", System.currentTimeMillis());
						editor.commit();
						Intent intent = new Intent(VillageActivity.this, WellActivity.class);
						startActivity(intent);
						finish();
					}
					}).show().setCanceledOnTouchOutside(false);
				return;
    		}else if(farmingTime + 1000l*60l*60l*24l*6l<now&&purchaseBuilding==null&&!moving&&!breaking
    				&&date%7==6&&myojiWorldUserData.isOwnedBuilding(189)){
    			//農家処理
				isEvent = true;
				// Farming visitor, on days with remainder 6, while building 189 is owned.
				new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("村人が訪ねてきました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int btn)
					{
						editor.putLong("farmingTime", System.currentTimeMillis());
						editor.commit();
						Intent intent = new Intent(VillageActivity.this, FarmingActivity.class);
						startActivity(intent);
						finish();
					}
					}).show().setCanceledOnTouchOutside(false);
				return;
    		}else if(dateAP>settings.getInt("loginBonusDateAP", 0)&&purchaseBuilding==null&&!moving&&!breaking){
        		//ログインボーナスをプレゼントする
				isEvent = true;
        		// 3000 on the 1st and 15th day of the month and 500 otherwise, plus whatever the
        		// village buildings produced according to getDiaBuildings.
        		final Calendar calendar = Calendar.getInstance();
        		final int bonusDiaCount;
        		final String title;
        		if(calendar.get(Calendar.DATE) == 1 ||calendar.get(Calendar.DATE) == 15){
        			bonusDiaCount=3000;
        			title = "スペシャルログイン特典";
        		}else{
        			bonusDiaCount=500;
        			title = "ログイン特典";
        		}
				
				// Balance, bonus and village production are written in one step and logged as kind
				// "2"; e.g. 1000 held, a bonus of 500 and 200 produced gives 1700 in the label and
				// the history.
				long diaCount = IneCrypt.getInePoints(this);
				int villageDiaCount = myojiWorldUserData.getDiaBuildings();
				
				String messageString = title+bonusDiaCount+"ダイヤをプレゼントいたしました！";
				if(villageDiaCount!=0){
					messageString = title+bonusDiaCount+"ダイヤをプレゼントいたしました！村の施設で"+villageDiaCount+"ダイヤを生産しました！";
				}
					
				IneCrypt.setInePoints(this,diaCount+bonusDiaCount+villageDiaCount);
				editor.commit();
				myojiWorldUserData.insertDiaUseHistory("2", title+"(村の施設での生産)", "", "dia3.png", 
						bonusDiaCount + villageDiaCount, diaCount+bonusDiaCount+villageDiaCount);
				TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
				diaTextView.setText(diaCount+bonusDiaCount+villageDiaCount+"\nダイヤ");
	        		
        		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    			.setCancelable(false)
    			.setTitle(title)
    			.setMessage(messageString)
    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog,int btn)
    				{
    					// Spouse kind "4" adds another 100 after the first OK and keeps isEvent
    					// set until its own dialog closes.
    					if(settings.getString("spouseKind", "").equals("4")){
    						//財テク系伴侶なら100ダイヤ追加
    						long diaCount = IneCrypt.getInePoints(VillageActivity.this);
    						IneCrypt.setInePoints(VillageActivity.this,diaCount+100l);
    						editor.commit();
    						myojiWorldUserData.insertDiaUseHistory("2", "財テク系伴侶", "", "dia1.png", 
    								100, diaCount+100);
    						TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
    						diaTextView.setText(IneCrypt.getInePoints(VillageActivity.this)+"\nダイヤ");

    						new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    		    			.setCancelable(false)
    		    			.setTitle("財テク系伴侶")
    		    			.setMessage("財テク系伴侶から100ダイヤもらいました")
    		    			.setNegativeButton("OK", new DialogInterface.OnClickListener()
    		    			{
    		    				public void onClick(DialogInterface dialog,int btn)
    		    				{
    		    					isEvent = false;
    		    				}
    		    	    	}).show().setCanceledOnTouchOutside(false);
    					}else{
    						isEvent = false;
    					}
    				}
        		}).show().setCanceledOnTouchOutside(false);			
				// The half-day marker is saved right away, before OK, so the bonus cannot be
				// granted twice in the same half day.
				editor.putInt("loginBonusDateAP",dateAP);
				editor.commit();
				return;
        	}else if(date>settings.getInt("loginBonusDate", 0)&&purchaseBuilding==null&&!moving&&!breaking){
				isEvent = true;
        		// The daily villager comes only with more than 5 residents and on days whose
        		// yyyyMMdd number is divisible by 3; otherwise the day is just marked and isEvent
        		// cleared.
        		if(thisPopulation>5&&date%3==0){
        			//日替わり
					new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
    				.setCancelable(false)
    				.setTitle("")
    				.setMessage("村人が訪ねてきました")
    				.setNegativeButton("OK", new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog,int btn)
    					{
        	    			Intent intent = new Intent(VillageActivity.this, VillagerActivity.class);
        	    			startActivity(intent);
        		    		finish();
    					}
    		    	}).show().setCanceledOnTouchOutside(false);
        		}else{
                	isEvent = false;
        		}
				// The day marker is saved in both cases, so this branch runs at most once per day.
				editor.putInt("loginBonusDate",Integer.parseInt(sdfDate.format(nowDate)));
				editor.commit();
				return;
        	}
		}
	}
	
	/**
	 * Shows a family asking to join and handles the answer; declining or accepting both move
	 * visitTime to now. An accepted family that does not fit opens a second dialog to build a
	 * house, charge diamonds or give up. Building stores the family in the insertResident fields
	 * so that putListener adds it after the house is placed.
	 */
	void visitEvent(){
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		
		comming_kind="0";
		
		//ランダムな順位の名字を取得
		int longTime = (int)(Math.random() * 9999);
		// longTime is 0 to 9998, so rank runs from 1 to 9999. Ranks below 1000 and above 5000 get
		// the two name prefixes, and the middle gets none.
		int rank = longTime+1;
		
		String commingResidentMyoji;
		String mojiString = myojiWorldData.getMyojiByRank(rank);
		
		String personTypeString= "";
		if(rank<1000)
			personTypeString = "大家の";
		else if(rank>5000)
			personTypeString = "希少な";
		
		int randomNumber = (int)(Math.random() * 5);
		
		final String countryString;
		int countryCd = 0;
		int playingArea = 0;
		// One time in five, if a play area is set, a foreign family from that area comes. Its
		// name's rank, 0 if not found, can make it rare, and the country name falls back to a
		// fixed text.
		if(randomNumber==0){
			playingArea=myojiWorldUserData.getPlayingArea();
			if(playingArea!=0){
				//プレイ中の地域の外国人がやってくる
    			Map foreignName = myojiWorldData.getForeignName(playingArea);
				mojiString = foreignName.get("name").toString();
				longTime = myojiWorldData.getMyojiByKanji(mojiString);
				commingResidentMyoji = mojiString;
				if(longTime==0||longTime>5000)
					personTypeString = "希少な";			
				countryCd=Integer.parseInt(foreignName.get("country_id").toString());
				Map countryMap = myojiWorldData.getCountry(countryCd);
				if(countryMap.get("country_name")!=null)
					countryString = countryMap.get("country_name").toString();
				else
					countryString = "隣国";				
			}else{
        		countryString = "隣村";
        		countryCd = 0;
        		commingResidentMyoji = mojiString;
        	}
		}else{
        	countryString = "隣村";
        	countryCd = 0;
        	commingResidentMyoji = mojiString;
		}
		
    	//プレイヤーの記録を取得
		int decreaseVisit = (int)myojiWorldUserData.getDecreaseVisit();
		
		// Family size is 1 without reductions. Otherwise it runs from 2 up to decreaseVisit/10+1,
		// e.g. 45 gives 2 to 5, and below 10 the range collapses to exactly 2. This uses the
		// uncapped decreaseVisit, unlike update().
		int familySize = 1;
		if(decreaseVisit>0)
			familySize = (int)(Math.random() * (decreaseVisit/10))+2;
		
		final int countryCdFinal=countryCd;
		final int playingAreaFinal=playingArea;
		final int initialNumberFinal = familySize;
		final String commingResidentMyojiFinal = commingResidentMyoji;
		
		AlertDialog.Builder ad3 = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.MyDialogTheme));
	    ad3.setCancelable(false)
		.setTitle("")
		.setMessage(countryString+"から"+personTypeString+commingResidentMyoji+"家"+initialNumberFinal+"人がやってきました。村に住みたいと言っています。どうしますか？")
		.setNegativeButton("断る", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				long now = System.currentTimeMillis();
				// The decline path also resets the visit clock, so the next visitor is a full
				// interval away.
				visitTime = now;
				
				editor.putLong("visitTime", now);
				editor.commit();
				
				AlertDialog.Builder ad3 = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
		    	ad3.setCancelable(false)
		    	.setTitle("")
		    	.setMessage(commingResidentMyojiFinal+"家はトボトボ帰っていきました")
		    	.setNegativeButton("OK", new DialogInterface.OnClickListener()
		    	{
		    		public void onClick(DialogInterface dialog,int btn)
		    		{
		    			isEvent = false;
		    		}
		    	}).show().setCanceledOnTouchOutside(false);
			}
		}).setPositiveButton("村人にする", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				long now = System.currentTimeMillis();
				visitTime = now;
				
				editor.putLong("visitTime", now);
				editor.commit();
				
		    	//プレイヤーの記録を取得
				int maxPopulation = myojiWorldUserData.getMaxPopulation();
				int population = myojiWorldUserData.getPopulation();

				// Country code plus 100 goes into comming_kind even for domestic families, where
				// it becomes "100"; putListener relies on that value to choose kind "4".
				comming_kind=Integer.toString(countryCdFinal+100);
				if(population+initialNumberFinal<=maxPopulation){
					// A direct join uses kind "4" for a domestic family and the country-based kind
					// for a foreign one, with "1" as the fourth argument; putListener passes "0"
					// there.
					if(playingAreaFinal==0){
						myojiWorldUserData.insertResident(commingResidentMyojiFinal,initialNumberFinal,"4","1","0");
					}else{
						myojiWorldUserData.insertResident(commingResidentMyojiFinal,initialNumberFinal,comming_kind,"1","0");
					}
					AlertDialog.Builder ad3 = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
			    	ad3.setCancelable(false)
			    	.setTitle("")
			    	.setMessage(commingResidentMyojiFinal+"家が村に加わりました!")
			    	.setNegativeButton("OK", new DialogInterface.OnClickListener()
			    	{
			    		public void onClick(DialogInterface dialog,int btn)
			    		{
			    			isEvent = false;
			    		}
			    	}).show().setCanceledOnTouchOutside(false);
			    	
					//記録に残す
					myojiWorldUserData.insertVillageHistory(commingResidentMyojiFinal+"家が村に加わりました!", "16");
				}else{
					//足りない人数に応じて建てる家を決める
					final Map buildingMap;
					// The house size follows the shortfall: up to 10 missing places gives item 90,
					// up to 20 item 94, up to 50 item 96, and more than 50 item 98. E.g.
					// population 95, a family of 3 and a maximum of 90 are short by 8, so item 90.
					if(population+initialNumberFinal-maxPopulation<=10){
						buildingMap = myojiWorldData.getItem(90);
					}else if(population+initialNumberFinal-maxPopulation<=20){
						buildingMap = myojiWorldData.getItem(94);
					}else if(population+initialNumberFinal-maxPopulation<=50){
						buildingMap = myojiWorldData.getItem(96);
					}else{
						buildingMap = myojiWorldData.getItem(98);
					}

				    AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
					// alertView keeps this builder so the OK of the "not enough diamonds" dialog
					// can show the same offer again.
					final AlertDialog.Builder alertView = ad.setCancelable(false)
					.setTitle("")
					.setMessage("家が足りないため、村人にできません。今すぐ"+buildingMap.get("item_name").toString()+"("+buildingMap.get("item_price").toString()+"ダイヤ)を建てますか？");

					ad.setNegativeButton("諦める", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder ad3 = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
							ad3.setCancelable(false)
							.setTitle("")
							.setMessage(commingResidentMyojiFinal+"家はトボトボ帰っていきました")
							.setNegativeButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,int btn)
								{
									isEvent = false;
								}
							}).show().setCanceledOnTouchOutside(false);
						}
					});
					ad.setNeutralButton("次回のためにダイヤチャージ", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							// Leaving for the charge screen drops this family; no pending resident
							// is stored.
							Intent intent = new Intent(VillageActivity.this, ChargeActivity.class);
							startActivity(intent);
							finish();
							isEvent = false;
						}
					});
					ad.setPositiveButton("建てる", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							//ダイヤ記録ファイルから現在の持ちダイヤを計算
							long diaCount = IneCrypt.getInePoints(VillageActivity.this);
							
							// Only the balance is checked here; the price is deducted by
							// putListener when the house is actually placed.
							if(diaCount<Long.parseLong(buildingMap.get("item_price").toString())){
								AlertDialog.Builder ad4 = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
						    	ad4.setCancelable(false)
						    	.setTitle("")
						    	.setMessage("ダイヤが足りません")
						    	.setNegativeButton("OK", new DialogInterface.OnClickListener()
						    	{
						    		public void onClick(DialogInterface dialog,int btn)
						    		{
										alertView.show();
						    		}
						    	}).show().setCanceledOnTouchOutside(false);
							}else{
								//家をセット
								purchaseBuilding = buildingMap;
								TextView putTextView = (TextView)findViewById(R.id.putTextView);
								putTextView.setVisibility(View.VISIBLE);
						        Button button = (Button)findViewById(R.id.putButton);
						        button.setVisibility(View.VISIBLE);
						        //建てた後に村人にする家族を保存
								insertResidentMyoji = commingResidentMyojiFinal;
								insertResidentNum = initialNumberFinal;
								insertResidentKind = "1";
								// isEvent is cleared so the player can pick a tile, while the
								// pending purchase still keeps update() from starting events.
								isEvent = false;								
							}
						}
					});
					ad.show().setCanceledOnTouchOutside(false);
				}
			}
		}).show().setCanceledOnTouchOutside(false);

   }
	
	/**
	 * Announces a revolt by the family that getRevolutionResident names and applies random losses.
	 * The numbers are rolled on the first OK, and diamonds and residents change only on the second
	 * dialog's OK.
	 */
	void revoltEvent(){
		
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		//反乱イベント
		//反乱が起きて、人数＆お金が減る。
		final String revolutionResident = myojiWorldUserData.getRevolutionResident();
		if(revolutionResident!=null&&revolutionResident.length()!=0){
			new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("村で"+revolutionResident+"家が反乱を起こしました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int btn)
				{
					myojiWorldUserData.insertVillageHistory(revolutionResident+"家が反乱を起こしました", "24");
					
					// Diamond loss is 10 to 99, capped at the balance; population loss is 1 to 4,
					// capped at the family's size. E.g. a family of 2 that rolls 4 loses 2 and is
					// deleted.
					final long decreaseIDfinal = (int)(Math.random()*90)+10;
					long diaCount = IneCrypt.getInePoints(VillageActivity.this);
					final long decreaseIP;
					if(decreaseIDfinal<=diaCount)
						decreaseIP=decreaseIDfinal;
					else
						decreaseIP=diaCount;
					
					final int decreasePopulationfinal = (int)(Math.random()*4)+1;
					final int maxRevolutionResidents = myojiWorldUserData.getMyojiPopulation(revolutionResident);
					final int decreasePopulation;
					if(decreasePopulationfinal<=maxRevolutionResidents)
						decreasePopulation=decreasePopulationfinal;
					else
						decreasePopulation=maxRevolutionResidents;
					
					// The history row is written with the new balance before the balance itself
					// changes at the next OK.
					myojiWorldUserData.insertDiaUseHistory("6", "反乱", "", "dia1.png", 
							-decreaseIP, diaCount - decreaseIP);
					
					AlertDialog.Builder ad3 = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme));
					ad3.setCancelable(false)
					.setTitle("")
					.setMessage("反乱によって、"+decreaseIP+"ダイヤ、人口"+decreasePopulation+"人減りました。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int btn)
						{
							isEvent = false;
							// Losing the whole family removes the surname, while a partial loss
							// adds a negative resident row of kind "6".
							if(decreasePopulation==maxRevolutionResidents){
								//家族削除
								myojiWorldUserData.deleteMyoji(revolutionResident);
							}else{
								//家族の人口を減らす
								myojiWorldUserData.insertResident(revolutionResident, -decreasePopulation, "6","1","0");
							}
							//ダイヤを減らす
							IneCrypt.setInePoints(VillageActivity.this,diaCount-decreaseIP);
							editor.commit();
							TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
							diaTextView.setText(diaCount-decreaseIP+"\nダイヤ");
						}
					}).show().setCanceledOnTouchOutside(false);
					// lastCommingUpTime is backdated by 155520000 ms (1.8 days), so with the 4-day
					// check in update() the next revolt can come about 2.2 days later. It is
					// written at the first OK, before the loss dialog closes.
					editor.putLong("lastCommingUpTime", System.currentTimeMillis()-155520000l);
					editor.commit();
				}
			}).show().setCanceledOnTouchOutside(false);
		}
	}

    /**
     * Dialog button handler: positive opens this app's page in the store app through a market URI,
     * and negative does nothing.
     */
    public class EvalListener implements DialogInterface.OnClickListener{
    	@Override
    	public void onClick(DialogInterface dialog, int which){
			switch(which){
				case DialogInterface.BUTTON_POSITIVE:
					//OKボタンがクリックされた時の処理
					Uri uri = Uri.parse("market://details?id=net.obdefen.myojiWorld");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;				
				case DialogInterface.BUTTON_NEGATIVE:
					//NGボタンがクリックされた時の処理
					break;				
				default:
			}
    	}
    }
	
	/**
	 * Linear search of the cached buildings list by tile, returning the first match or null.
	 * onDraw calls it once per tile, so a frame scans the list mapSize squared times, and results
	 * match the database only after the list is reloaded.
	 */
	Map getBuilding(int positionX,int positionY){
		for (Map building : buildings) {
			if(Integer.parseInt(building.get("position_x").toString())==positionX&&
					Integer.parseInt(building.get("position_y").toString())==positionY){
				return building;
			}
		}
		return null;
	}

	/**
	 * onDestroy repeats this block; the null checks make the second run a no-op.
	 */
	@Override
	protected void onPause(){
		if(timerTask!=null && mTimer!=null){
			timerTask.cancel();
			mTimer.cancel();
	        timerTask = null;
	        mTimer = null;
		}
	
		super.onPause();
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
    public void onDestroy(){
		if(timerTask!=null && mTimer!=null){
			timerTask.cancel();
			mTimer.cancel();
	        timerTask = null;
	        mTimer = null;
		}

		// Views are cleaned up before super.onDestroy, and the sound players are released after
		// it; either player may be null if creation failed.
		cleanupView(findViewById(R.id.parentLinearLayout));
    	super.onDestroy();
		if (shortSound != null) {
			shortSound.release();
		}
		if (shortSound2 != null) {
			shortSound2.release();
		}

    	System.gc();
    }
	/**
	 * Isometric map view. onMeasure sizes it from mapSize and the density, onDraw draws it tile by
	 * tile from the activity's buildings and the purchase or move preview, and onTouchEvent turns
	 * taps into tile coordinates for purchase, demolish and move modes. Hit tests work in dp,
	 * which is pixels divided by density.
	 */
	public class VillageView extends View{
    	private Context context;
    	private SurfaceHolder holder  = null;
    	private int width;
    	private int height;
    	private int adHeight;
    	private float scaledDensity;
    	private float pointx;
    	private float pointy;
    	private float mLastMotionX;
    	private float mLastMotionY;
    	private boolean mIsBeingDragged = false;
    	private int mActivePointerId = INVALID_POINTER;
    	private static final int INVALID_POINTER = -1;
    	
	    Paint paint;
	
	    public VillageView(Context context) {
	        super(context);
	        this.context = context;
	
	        setFocusable(true);
	        requestFocus();
	        setDrawingCacheEnabled(false);
	        paint = new Paint();
	        paint.setAntiAlias(true);
	        
	        WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics metrics = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(metrics);
	        // metrics.density converts dp to pixels; onDraw refreshes it, and the touch handler
	        // divides by it.
	        scaledDensity = metrics.density;
	    }
	
	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        int x,y;
	        Map building;
	        
	        try{
		        WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		        DisplayMetrics metrics = new DisplayMetrics();
		        wm.getDefaultDisplay().getMetrics(metrics);
		        if(metrics.density!=0)
		        	scaledDensity = metrics.density;
		        
    			// The first tile of row 0 starts (mapSize-1)*32 dp from the left so the
    			// diamond-shaped map fits; e.g. mapSize 5 at density 2 starts at 256 px.
    			int widthFirst = (int)((mapSize-1)*32*scaledDensity);
		        
		        InputStream imageStream;
		        Bitmap bitmap;
    			x = widthFirst;
    			y = 0;    
    			
    			//斜め見下ろしのマップを一列ずつ描画する
    			for(int j=0;j<mapSize;j++){
    				for(int i=0;i<mapSize;i++){
	    				// In order of preference, each tile shows the building on it, the purchase
	    				// preview, the move preview, or the empty image stored under key 0.
	    				building = getBuilding(i,j);
	        		    if(building==null){
	        		        if(purchaseBuilding!=null&&purchaseBuilding.get("buildingX") !=null&&purchaseBuilding.get("buildingY") !=null&&
	        		        		Integer.parseInt(purchaseBuilding.get("buildingX").toString())==i&&
	        		        		Integer.parseInt(purchaseBuilding.get("buildingY").toString())==j){
	        		        	// A missing image is decoded and cached, so later frames do not
	        		        	// read that asset again.
	        		        	if(buildingBitmapMap.get(new Integer(purchaseBuilding.get("item_id").toString()))!=null){
	        		        		bitmap = buildingBitmapMap.get(new Integer(purchaseBuilding.get("item_id").toString()));        		        		
	        		        	}else{
	            					imageStream = getResources().getAssets().open("item/5/"+purchaseBuilding.get("item_image").toString());
	            					bitmap = BitmapFactory.decodeStream(imageStream);           
	        						buildingBitmapMap.put(new Integer(purchaseBuilding.get("item_id").toString()), bitmap);
	            					imageStream.close();
	        		        	}
	        		        }else if(movingBuilding!=null&&movingBuilding.get("buildingX") !=null&&movingBuilding.get("buildingY") !=null&&
	        		        		Integer.parseInt(movingBuilding.get("buildingX").toString())==i&&
	        		        		Integer.parseInt(movingBuilding.get("buildingY").toString())==j){
	        		        	if(buildingBitmapMap.get(new Integer(movingBuilding.get("item_id").toString()))!=null){
	        		        		bitmap = buildingBitmapMap.get(new Integer(movingBuilding.get("item_id").toString()));        		        		
	        		        	}else{
	            					imageStream = getResources().getAssets().open("item/5/"+movingBuilding.get("item_image").toString());
	            					bitmap = BitmapFactory.decodeStream(imageStream);           
	        						buildingBitmapMap.put(new Integer(movingBuilding.get("item_id").toString()), bitmap);
	            					imageStream.close();
	        		        	}
	        		        }else{
	        		        	bitmap = buildingBitmapMap.get(0);
	        		        }
	    				}else{
	    					if(buildingBitmapMap.get(new Integer(building.get("item_id").toString()))!=null){
	    		        		bitmap = buildingBitmapMap.get(new Integer(building.get("item_id").toString()));        		        		
	    		        	}else{
	        					imageStream = getResources().getAssets().open("item/5/"+building.get("item_image").toString());
	        					bitmap = BitmapFactory.decodeStream(imageStream);           
	    						buildingBitmapMap.put(new Integer(building.get("item_id").toString()), bitmap);
	    						imageStream.close();
	    		        	}
	    				}

	    		        // Source images are drawn at half their pixel size times density, e.g. a
	    		        // 128 px image covers 64 dp, twice the 32 dp step between neighbouring
	    		        // tiles.
	    		        canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth()-1,bitmap.getHeight()-1),new RectF(x,y,x+(bitmap.getWidth()*scaledDensity/2),y+(bitmap.getHeight()*scaledDensity/2)),paint);
	    				
	    		        //次の座標へ
	    				if((i+1)%mapSize==0){
	    					// At a row's end (i = mapSize-1) the integer division gives j+1, so
	    					// the next row starts 32 dp further left and 16 dp lower than the
	    					// previous one. Otherwise the next tile is 32 dp right and 16 dp down.
	    					x=widthFirst-(int)((mapSize*j+i+1)/mapSize*32*scaledDensity);
	    			        y=(int)((mapSize*j+i+1)/mapSize*16*scaledDensity);
	    				}else{
	    					x=x+(int)(32*scaledDensity);
	    					y=y+(int)(scaledDensity*16);
	    				}
    				}
    			}			
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	    }
	    
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    	// Size in pixels is mapSize*64 dp wide and (mapSize+1)*32 dp high, never smaller than
	    	// the current size; e.g. mapSize 5 at density 2 gives 640 by 384 px.
	    	int width = (int)(mapSize*64*scaledDensity);
	    	int height = (int)((mapSize+1)*32*scaledDensity);
	    	
	    	if(width<getWidth()){
	    		width = getWidth();
	    	}
	    	if(height<getHeight()){
	    		height = getHeight();
	    	}
	         
	    	super.onMeasure(
	            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
	            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			
	           // 画面の中心になるようにスクロールバーを位置を調整
           DisplayMetrics metrics = new DisplayMetrics();
           // After measuring, the scroll view is moved so that the map's horizontal centre is on
           // screen.
           getWindowManager().getDefaultDisplay().getMetrics(metrics);

	       int screenWidth = metrics.widthPixels;
	       ((BothScrollView)VillageActivity.this.findViewById(R.id.scrollView)).scrollTo((villageView.getWidth()/2) - screenWidth/2,0);
	    }
	    
		@Override
		protected void onAttachedToWindow() {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	    
	    @Override
	    public boolean onTouchEvent(MotionEvent event){
	        // Only finger-up is acted on. Returning true for the other actions too keeps the view
	        // receiving the gesture, including the up event.
	        if(event.getAction()==MotionEvent.ACTION_UP){
	        	// Converted to dp so the tile formulas below use the same units as the drawing
	        	// steps.
	        	pointx = event.getX()/scaledDensity;
	        	pointy = event.getY()/scaledDensity;
	        	
			    //当たり判定をし、処理を書く
	        	if(purchaseBuilding!=null&&purchaseBuilding.size()!=0){
					for(int k=0;k<VillageActivity.this.mapSize;k++){
						for(int m=0;m<VillageActivity.this.mapSize;m++){
							// Tile (k,m) is hit when the point lies between two lines of slope
							// -1/2, 32 dp apart and shifted by k*32, and between two lines of
							// slope +1/2 shifted by m*32. E.g. with mapSize 5, k = 0 needs pointy
							// between -0.5*pointx+112 and -0.5*pointx+144.
							if(pointy>(-0.5f*pointx+(VillageActivity.this.mapSize*16)+32)+k*32&&
									pointy<(-0.5f*pointx+(VillageActivity.this.mapSize*16)+32)+32+k*32&&
									pointy>(0.5f*pointx+32-(VillageActivity.this.mapSize*16))+m*32&&
									pointy<(0.5f*pointx+32-(VillageActivity.this.mapSize*16))+32+m*32){
								// Only a free tile becomes the target. Its coordinates are stored
								// on the purchaseBuilding map itself, which putListener and onDraw
								// read, and a tap on an occupied tile is consumed without change.
								if(getBuilding(k,m)==null){
									purchaseBuilding.put("buildingX", k);
									purchaseBuilding.put("buildingY", m);
									invalidate();
								}
								return true;
							}
						}
					}
				}else if(breaking){
					for(int k=0;k<VillageActivity.this.mapSize;k++){
						for(int m=0;m<VillageActivity.this.mapSize;m++){
							if(pointy>(-0.5f*pointx+(VillageActivity.this.mapSize*16)+32)+k*32&&
									pointy<(-0.5f*pointx+(VillageActivity.this.mapSize*16)+32)+32+k*32&&
									pointy>(0.5f*pointx+32-(VillageActivity.this.mapSize*16))+m*32&&
									pointy<(0.5f*pointx+32-(VillageActivity.this.mapSize*16))+32+m*32){
								final int point_x = k;
								final int point_y = m;
								// Demolition asks first. The delete, the list reload and the end
								// of break mode happen only when the player confirms.
								final Map deleteBuilding = getBuilding(k,m);
								if(deleteBuilding!=null){
									new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this,R.style.MyDialogTheme))
									.setCancelable(false)
									.setTitle(deleteBuilding.get("item_name").toString())
									.setMessage(deleteBuilding.get("item_name").toString()+"を壊しますか？")
									.setNegativeButton("キャンセル", null)
									.setPositiveButton("壊す", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog,int btn)
										{
											//今までの建物を抹消
											myojiWorldUserData.deleteBuilding(point_x,point_y);
											//ユーザー設定を取得
											SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
											
									    	//音声を設定
									        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
											int ringerMode = audioManager.getRingerMode();
											if(shortSound!=null&&settings.getString("music", "1").equals("1")){
												shortSound.start();
												shortSound.setOnCompletionListener(
											        new MediaPlayer.OnCompletionListener() {
											            @Override
											            public void onCompletion(MediaPlayer arg0) {
											            	
											            }});
									        }
				
											
											//建物を変数に入れなおし
											buildings = myojiWorldUserData.getBuilding();
											

											// One item 592 is consumed per demolition when the
											// player owns one; without it the demolition still
											// goes ahead.
											if(myojiWorldUserData.isOwnedItem(592)){
												myojiWorldUserData.useItem(myojiWorldData.getItem(592));
											}

											breaking=false;

											TextView putTextView = (TextView)VillageActivity.this.findViewById(R.id.putTextView);
											putTextView.setVisibility(View.INVISIBLE);
											invalidate();
									        
											
									        ImageButton carpenterImageButton = (ImageButton)VillageActivity.this.findViewById(R.id.carpenterImageButton);
									        if(myojiWorldUserData.isOwnedBuilding(177)){
									        	carpenterImageButton.setVisibility(View.VISIBLE);
									        }else{
									        	carpenterImageButton.setVisibility(View.INVISIBLE);
									        }
									        ImageButton breakImageButton = (ImageButton)VillageActivity.this.findViewById(R.id.breakImageButton);
									        if(myojiWorldUserData.isOwnedBuilding(178)){
									        	breakImageButton.setVisibility(View.VISIBLE);
									        }else{
									        	breakImageButton.setVisibility(View.INVISIBLE);
									        }
										}
							    	}).show().setCanceledOnTouchOutside(false);
								}
								return true;
							}
						}
					}
	        	}else if(moving){
					for(int k=0;k<VillageActivity.this.mapSize;k++){
						for(int m=0;m<VillageActivity.this.mapSize;m++){
							if(pointy>(-0.5f*pointx+(VillageActivity.this.mapSize*16)+32)+k*32&&
									pointy<(-0.5f*pointx+(VillageActivity.this.mapSize*16)+32)+32+k*32&&
									pointy>(0.5f*pointx+32-(VillageActivity.this.mapSize*16))+m*32&&
									pointy<(0.5f*pointx+32-(VillageActivity.this.mapSize*16))+32+m*32){
								Map oldBuilding = getBuilding(k,m);
								// The first tap on a building selects it and shows the place and
								// back buttons. Once a building is selected, each tap sets the
								// target tile, occupied or not, and putListener checks that the
								// tile is free.
								if(oldBuilding!=null&&movingBuilding==null){
									movingBuilding = oldBuilding;
									TextView putTextView = (TextView)VillageActivity.this.findViewById(R.id.putTextView);
									putTextView.setText("※移動したい場所(空き地)をタップして「ここに建てる」を押してください");
									putTextView.setVisibility(View.VISIBLE);
							        Button putButton = (Button)VillageActivity.this.findViewById(R.id.putButton);
							        putButton.setVisibility(View.VISIBLE);
									Button backButton = (Button)VillageActivity.this.findViewById(R.id.backButton);
									backButton.setVisibility(View.VISIBLE);
								}else if(movingBuilding!=null){
									movingBuilding.put("buildingX", k);
									movingBuilding.put("buildingY", m);
					
									invalidate();
								}
								return true;
							}
						}
					}
	        	}
	        }
			// Taps outside every tile, or outside any mode, are still consumed.
			return true;
	    }
    }
}
