/*
 * Runs a tap-to-collect mining screen with thirty gem slots laid out in four rows on a frame
 * layout. Gems appear over time, and touching one flies it to a jewel box and adds points. A
 * daemon Timer posts update() to the main-thread Handler every 100 ms; update() re-shows gems
 * restored from preferences, decides when a new gem may spawn and draws its face, while
 * TouchListener handles collection, and both change the shared per-slot maps in dia. Active items
 * shorten the spawn interval (itemEffect) and shift face odds (premiumEffect), and a second timer
 * re-reads them every 180 s. Slot flags, the spawn time base and the face string go to preferences
 * in onPause, and points are stored through IneCrypt on each collection.
 */
package net.obdefen.myojiWorld;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;

public class Mine2Activity extends TemplateGameMainActivity {
	/**
	 * Master data (item definitions, spouse messages) and user data (active items, gem history,
	 * satisfaction, storage cap), each a singleton obtained from getInstance.
	 */
	MyojiWorldData myojiWorldData;
	SQLiteDatabase myojiWorldDataDb;
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldUserDataDb;

	/**
	 * Sum of item_effect_percent over active items whose item_effect is "31"; update() subtracts
	 * multiples of it from each face threshold, moving odds toward the later, rarer faces.
	 * Replaced whole by the autosave timer.
	 */
	double premiumEffect = 0.0;

	/**
	 * Decoded once in onCreate, one per face dia1 to dia11; dia1Bitmap's width and height also
	 * serve as every slot's layout size and touch hit box, whatever face the slot shows.
	 */
	Bitmap dia1Bitmap;
	Bitmap dia2Bitmap;
	Bitmap dia3Bitmap;
	Bitmap dia4Bitmap;
	Bitmap dia5Bitmap;
	Bitmap dia6Bitmap;
	Bitmap dia7Bitmap;
	Bitmap dia8Bitmap;
	Bitmap dia9Bitmap;
	Bitmap dia10Bitmap;
	Bitmap dia11Bitmap;
	
	boolean hasManure;
	
	/**
	 * Slot count; every per-slot loop, the saved face string's required length and the dia0_2 to
	 * dia29_2 preference keys depend on it.
	 */
	int NUMBER_OF_DIA = 30;	// ダイヤの存在数
	
	/**
	 * Collection sound, left null if creation fails; released in onDestroy.
	 */
	MediaPlayer shortSound;

	/**
	 * One map per slot with keys face, status, dia, x, y, commingUpTime and diaImageView. status
	 * cycles waiting, then moving (spawned and fading in), then appear (tappable), then damaging
	 * (flying to the box), then waiting again. dia is true from spawn until the tap and is what
	 * onPause persists.
	 */
	List<Map> dia;		// ダイヤごとの状態
	/**
	 * Raw list of maps from getIncreaseItems, read for item_effect, item_effect_percent and
	 * item_image; when it is null both effects stay 0. The autosave thread reassigns it.
	 */
	List increaseItems;
	/**
	 * Also scales the catch-up step of 1500000/(100+itemEffect) ms that update() adds to
	 * lastCommingUpTime after each spawn.
	 */
	double itemEffect;	// アイテムによるダイヤ増加率
	
	/**
	 * Current gem total, loaded and saved through IneCrypt and shown in diaTextView.
	 */
	long diaPoints = 0;
	/**
	 * Time base for spawning in ms: update() spawns only once the interval past it has elapsed and
	 * advances it on each spawn, and a tap resets it to now, so collecting postpones the next gem.
	 * Persisted as lastCommingUpTime2.
	 */
	long lastCommingUpTime = 0;
	
	/**
	 * Face code of one character per slot (digits 1 to 9, A for dia10, B for dia11), rebuilt by
	 * update() and written out by onPause.
	 */
	String diaFace = "";
	
	/**
	 * Storage cap from user data; while it is below 1000, collection stops adding points once
	 * diaPoints has reached 1000.
	 */
	int maxDia;
	
	/**
	 * Runs on the Timer's thread but only posts update() to mHandler, so update(), the touch
	 * handler and the animation callbacks all run on the main thread and never interleave while
	 * changing the slot maps.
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
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * Bound to the thread that constructs the activity, the main thread, so runnables posted by
	 * MyTimerTask run there.
	 */
	Handler mHandler = new Handler();
	
	Timer timerAutoSave = null;
	/**
	 * Base spawn interval in ms before item effects; onCreate replaces the 6000 default with the
	 * application's diaSpeed.
	 */
	long diaSpeed = 6000;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine);
		
		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

		try {
			// The raw resource is found by name at run time; any exception is logged and
			// shortSound stays null, which the touch handler checks before playing.
			shortSound = MediaPlayer.create(this.getApplicationContext(), getResources().getIdentifier("recovery_03", "raw", getPackageName()));
		} catch( Exception e ) {
			e.printStackTrace();
		}
		// The cast requires the application object to be a MyojiWorldApplication.
		diaSpeed = ((MyojiWorldApplication)getApplication()).diaSpeed;
	  	
		dia1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia1);
		dia2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia2);
		dia3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia3);
		dia4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia4);
		dia5Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia5);
		dia6Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia6);
		dia7Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia7);
		dia8Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia8);
		dia9Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia9);
		dia10Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia10);
		dia11Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia11);

		dia = new ArrayList();
		increaseItems = myojiWorldUserData.getIncreaseItems();	// 使用中の増加アイテムを取得
		itemEffect = 0.0;
		maxDia = myojiWorldUserData.getMaxDia();
		
		// 伴侶の名前を設定	
		TextView textView = (FontFitTextView)findViewById(R.id.spouseNameTextView);
		// A missing spouseName leaves only the prefix.
		textView.setText("伴侶 " + settings.getString("spouseName", ""));
	    
	    // 画面サイズの取得
	    DisplayMetrics metrics = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int displayWidth = metrics.widthPixels;
	    // Scale against a 320-pixel design width; a 1080 px wide screen gives 3.375.
	    float widthScale = (float)metrics.widthPixels / 320;
	    
	    // ダイヤのMap作成
	    FrameLayout harvestFrameLayout = (FrameLayout)findViewById(R.id.harvestFrameLayout);
	    // A single listener on the frame hit-tests touches against the slot coordinates instead of
	    // each gem view taking its own clicks.
	    harvestFrameLayout.setOnTouchListener(new TouchListener());
	    // Restored spawn time base; when it is absent the 0 lies far in the past, so the spawn
	    // condition in update() already holds on the first tick.
	    lastCommingUpTime = settings.getLong("lastCommingUpTime2", 0);
	    
	    // A stored face string of any length but 30, or none at all, is replaced by the default,
	    // and the time base is set one day back (86,400,000 ms) so spawning can start at once.
	    // Slot faces still start as dia1 either way; diaFace only seeds what onPause writes until
	    // update() rebuilds it.
	    if( settings.getString("diaFace2","").length() != NUMBER_OF_DIA ) {
	    	diaFace = "123456123456654321654321123456";
	    	lastCommingUpTime = System.currentTimeMillis() - 60L*60L*24L*1000L;
	    } else {
	    	diaFace = settings.getString("diaFace2","");
	    }
	    // Builds four rows of 4, 7, 9 and 10 slots, NUMBER_OF_DIA in all.
	    for( int i=0;i<NUMBER_OF_DIA;i++ ) {	// ダイヤの表情と位置を初期化
			Map<String, Object> items = new HashMap<String, Object>();
			// Every slot starts as dia1 and waiting; a restored slot gets a real face only when
			// update() re-shows it.
			items.put("face", "dia1");
	    	items.put("status", "waiting");
	    	// Restored gem flag from keys dia0_2 to dia29_2; slots where it is true are re-shown
	    	// by the first loop of update() with a freshly drawn face.
	    	items.put("dia", settings.getBoolean("dia"+i+"_2",false));
	    	if( i < 4 ) {
		    	// widthScale scales a 320-wide layout to the screen. The (displayWidth -
		    	// widthScale*320)/2 term is a centering offset and is about 0, since widthScale*320
		    	// is displayWidth. Example on a 640 px wide screen (widthScale = 2): slot 1 gets
		    	// x = 2*25*1*1.2 + 0 + 200 = 260.
		    	items.put("x", (int)(float)(widthScale * (25.0*i) * 1.2 + ((float)displayWidth - widthScale*320)/2 + widthScale*100));
		    	items.put("y", (int)(metrics.scaledDensity * 50));
	    	} else if( i < 11 ) {
		    	// Second row, slots 4 to 10: seven gems at the same 1.2 spacing, starting 66
		    	// design units in.
		    	items.put("x", (int)(widthScale * (25*(i-4)) * 1.2 + ((float)displayWidth - widthScale*320)/2 + widthScale*66));
		    	items.put("y", (int)(metrics.scaledDensity * 87));
	    	} else if( i < 20 ) {
		    	// Third row, slots 11 to 19: nine gems at a tighter 1.1 spacing, starting 33 units
		    	// in.
		    	items.put("x", (int)(widthScale * (25*(i-11)) * 1.1 + ((float)displayWidth - widthScale*320)/2 + widthScale*33));
		    	items.put("y", (int)(metrics.scaledDensity * 124));
	    	} else {
		    	// Fourth row, slots 20 to 29: ten gems at 1.1 spacing from 20 units; the rows' y
		    	// values step by 37 scaled-density units from 50.
		    	items.put("x", (int)(widthScale * (25*(i-20)) * 1.1 + ((float)displayWidth - widthScale*320)/2 + widthScale*20));
			    items.put("y", (int)(metrics.scaledDensity * 161));
	    	}
	    	// 0 marks a slot that has never spawned; update() checks for 0 or null when it first
	    	// spawns a gem there.
	    	items.put("commingUpTime", 0L);
	    	ImageView diaView = new ImageView(this);
	    	diaView.setImageBitmap( dia1Bitmap );
	    	// Margins place the view at (x, y) from the frame's top-left, the same coordinates the
	    	// touch handler tests.
	    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dia1Bitmap.getWidth(), dia1Bitmap.getHeight());
	    	params.gravity =  Gravity.TOP | Gravity.LEFT;
	    	params.setMargins(Integer.parseInt(items.get("x").toString()), Integer.parseInt(items.get("y").toString()), 0, 0);
	    	diaView.setLayoutParams(params);
	    	// Distinct ids 1000 to 1029, one per slot.
	    	diaView.setId(1000+i);
	    	// Hidden until update() spawns or restores a gem in this slot.
	    	diaView.setVisibility(View.INVISIBLE);
	    	items.put("diaImageView", diaView);
	    	harvestFrameLayout.addView( diaView );
	    	// Raised above the frame's earlier children so the gems draw on top of them.
	    	diaView.bringToFront();
	    	dia.add( items );
	    }
		
		// ■アイテムによるダイヤ増加率計算
		if( increaseItems != null ) {
			for( int i=0;i<increaseItems.size();i++ ) {	// アイテムの個数分ループ
				Map item = (Map)increaseItems.get(i);
				// item_effect "1" adds to the spawn-speed effect and "31" to the face-odds effect;
				// other codes are ignored. For example, two code 1 items with percents 20 and 30
				// give itemEffect 50.
				if( item.get("item_effect").toString().equals("1") ) {
					itemEffect += Double.parseDouble(item.get("item_effect_percent").toString());
				} else if( item.get("item_effect").toString().equals("31") ) {
					premiumEffect += Double.parseDouble(item.get("item_effect_percent").toString());
				}
			}
			float scaledDensity = metrics.scaledDensity;
			
		  	int count = increaseItems.size();
		  	try {
		  		if( count != 0 ) {
					// The icon shows the first active item's image from item/1/, or master item
					// 1's image when the list is empty; any failure is swallowed, leaving the
					// layout's image and no click listener.
					InputStream imageStream = getResources().getAssets().open("item/1/"+((Map)increaseItems.get(0)).get("item_image").toString());
					Bitmap itemBitmap = BitmapFactory.decodeStream(imageStream);
					SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(itemBitmap);
					imageStream.close();
					ImageView imageView = (ImageView)findViewById(R.id.itemImageView);
					imageView.setImageBitmap(softRef.get());
					imageView.setOnClickListener(itemListener);
		  		} else {
					InputStream imageStream = getResources().getAssets().open("item/1/"+myojiWorldData.getItem(1).get("item_image").toString());
					Bitmap itemBitmap = BitmapFactory.decodeStream(imageStream);
					SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(itemBitmap);
					imageStream.close();
					ImageView imageView = (ImageView)findViewById(R.id.itemImageView);
					imageView.setImageBitmap(softRef.get());
					imageView.setOnClickListener(itemListener);
		  		}
		  	} catch( Exception e ) {
		  		
		  	}
			textView = (TextView)findViewById(R.id.itemCountTextView);
			textView.setText( Integer.toString( increaseItems.size() ) );
		}
	    
		// Loads the stored total; each collection writes it back with
		// IneCrypt.setInePointsHarvest.
		diaPoints = IneCrypt.getInePointsHarvest(this);	// ダイヤ数取得
		textView = (TextView)findViewById(R.id.diaTextView);
		textView.setText(diaPoints + "\nダイヤ");
		
		// Warns on entry when the cap is under 1000 and the total already reaches 1000; until
		// maxDia, read only here in onCreate, is at least 1000, taps add no points.
		if( maxDia < 1000 ) {	// ダイヤ保管庫をまだ建ててない場合
			if( diaPoints >= 1000 ) {
				new AlertDialog.Builder(new ContextThemeWrapper(Mine2Activity.this, R.style.MyDialogTheme))
				.setTitle("ダイヤ保管庫がありません")
				.setMessage("村にダイヤ保管庫がないと、1000ダイヤ以上貯めておくことができません。まずはダイヤ保管庫を建ててみましょう。")
				.setPositiveButton("OK", null)
				.show().setCanceledOnTouchOutside(false);
			}
		}
		
		// sex "0", or no value, selects woman50 for both spouse images and jewel_box_mine_man for
		// the box; any other value selects the counterparts.
		if( settings.getString("sex", "0").equals("0") ) {
			ImageView imageView = (ImageView)findViewById(R.id.spouseImageView);
			imageView.setImageResource(R.drawable.woman50);
			ImageButton imageButton = (ImageButton)findViewById(R.id.satisfactionImageButton);
			imageButton.setImageResource(R.drawable.woman50);
			imageView = (ImageView)findViewById(R.id.jewelBoxImageView);
			imageView.setImageResource(R.drawable.jewel_box_mine_man);
		} else {
			ImageView imageView = (ImageView)findViewById(R.id.spouseImageView);
			imageView.setImageResource(R.drawable.man50);
			ImageButton imageButton = (ImageButton)findViewById(R.id.satisfactionImageButton);
			imageButton.setImageResource(R.drawable.man50);
			imageView = (ImageView)findViewById(R.id.jewelBoxImageView);
			imageView.setImageResource(R.drawable.jewel_box_mine_woman);
		}
	    
	    // 伴侶のメッセージ
		textView = (TextView)findViewById(R.id.spouseMessageTextView);
		// ランダムでメッセージを選択
		String message = settings.getString("nickname", "")+"さん\n";
		// serendipityCoef is 0..3, so the rare message appears about one time in four.
		int serendipityCoef = (int)(Math.random() * 4);
		if( serendipityCoef == 0 ) {
			message += myojiWorldData.getMessageRare();
		} else {
			message += myojiWorldData.getMessageNormal();
		}
		textView.setText(message);
		
		// 商売ボタン表示
		if( settings.getBoolean("seller", false) ) {
			ImageButton sellerImageButton = (ImageButton)findViewById(R.id.sellerImageButton);
			sellerImageButton.setVisibility(View.VISIBLE);
		}
		
		// ●タブ
		// 採掘タブ
		Button mineButton = (Button)findViewById(R.id.mineButton);
		// Highlights the current tab; tapping it opens MineActivity and finishes this screen.
		mineButton.setBackgroundResource(R.drawable.tab_mine2);
		mineButton.setOnClickListener(mineListener);
		
		myojiWorldUserData.getPopulation();
		if( settings.getInt("officeRank", 0) != 0 ) {
			int officeRank = settings.getInt("officeRank", 0);
		}
		//■タイマータスク作成
			timerTask = new MyTimerTask();
			// Daemon timer: first update() after 1 s, then every 100 ms. It is cancelled in
			// onDestroy, before the move to the prefecture stage, and by any choice in the item
			// menu.
			mTimer = new Timer(true);
			mTimer.schedule(timerTask, 1000, 100);
	    
	    // 自動保存
	    timerAutoSave = new Timer();
        // Runs every 180 s on the timer's thread. It re-reads the active items and sums their
        // effects, then hands itemEffect and premiumEffect over whole on the main thread, where
        // update() reads them; it refreshes the icon and count there too, then commits staged
        // preference edits. An exception while reading the items returns before the commit.
        timerAutoSave.schedule(
      		new TimerTask() {
    			@Override
    			public void run() {
    				int count = 0;
		            // ■アイテムによるダイヤ増加率計算
		            try{
		            	increaseItems = myojiWorldUserData.getIncreaseItems();
		            	// A local array, because the lambda at the end may capture only
		            	// effectively final locals, though its elements can still be added to.
		            	double[] effect = {0.0, 0.0};	// アイテムによるダイヤ増加率, premiumEffect
		            	// With no active items the count shows 0 and the icon is left as it was;
		            	// both effects are set to 0 by the assignment below.
		            	if( increaseItems == null ) {
		            		runOnUiThread(() -> {
		            			TextView textView = (TextView)findViewById(R.id.itemCountTextView);
		        				textView.setText("0");
		            		});
		            	} else {
				            for( int i=0;i<increaseItems.size();i++ ) {	// アイテムの個数分ループ
				            	Map item = (Map)increaseItems.get(i);
				            	if( item.get("item_effect").toString().equals("1") ) {
				            		effect[0] += Double.parseDouble(item.get("item_effect_percent").toString());
				            	} else if( item.get("item_effect").toString().equals("31") ) {
				        			effect[1] += Double.parseDouble(item.get("item_effect_percent").toString());
				            	}
				  			}
			        	  	count = increaseItems.size();
		            	}
		            	runOnUiThread(() -> { itemEffect = effect[0]; premiumEffect = effect[1]; });
		        	} catch( Exception e ) {
		        		e.printStackTrace();
		        		return;
		        	}
		            
		            // Same icon choice as onCreate; the asset is decoded on this timer thread and
		            // only the view updates are posted to the main thread.
		            if( increaseItems != null ) {
		            	try {
		            		if( count != 0 ) {
		            			InputStream imageStream = getResources().getAssets().open("item/1/"+((Map)increaseItems.get(0)).get("item_image").toString());
		            			Bitmap itemBitmap = BitmapFactory.decodeStream(imageStream);
		            			SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(itemBitmap);
		            			imageStream.close();
		            			runOnUiThread(() -> {
		            				ImageView imageView = (ImageView)findViewById(R.id.itemImageView);
		            				imageView.setImageBitmap(softRef.get());
		            				imageView.setOnClickListener(itemListener);
		            			});
		            		} else {
		            			InputStream imageStream = getResources().getAssets().open("item/1/"+myojiWorldData.getItem(1).get("item_image").toString());
		            			Bitmap itemBitmap = BitmapFactory.decodeStream(imageStream);
		            			SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(itemBitmap);
		            			imageStream.close();
		            			runOnUiThread(() -> {
		            				ImageView imageView = (ImageView)findViewById(R.id.itemImageView);
		            				imageView.setImageBitmap(softRef.get());
		            				imageView.setOnClickListener(itemListener);
		            			});
		            		}
		            	} catch( Exception e ) {
		            	}
		            
				        // The posted lambda reads increaseItems when it runs, not when it is
				        // posted, so it shows whatever list the field holds by then.
				        try{ runOnUiThread(() -> { TextView textView = (TextView)findViewById(R.id.itemCountTextView);
				        				textView.setText( Integer.toString( increaseItems.size() ) ); });
				        } catch( Exception e ) {
				        	e.printStackTrace();
				        	return;
				        }
		            }
		            // Commits whatever the inherited editor has staged, including the diaFace2
		            // strings written on collection and by update(), without waiting for onPause.
		            try { editor.commit(); } catch( Exception e ) { e.printStackTrace(); }
    			}
    		}, 180000, 180000);	// 180秒ごとに実行
		
		//■各種ボタン設定
		// 村へボタン
		Button villageButton = (Button)findViewById(R.id.villageButton);
		villageButton.setOnClickListener(villageListener);
		// 商売ボタン
		ImageButton sellerImageButton = (ImageButton)findViewById(R.id.sellerImageButton);
		sellerImageButton.setOnClickListener(sellerListener);
		//満足度ボタン
		ImageButton satisfactionImageButton = (ImageButton)findViewById(R.id.satisfactionImageButton);
		satisfactionImageButton.setOnClickListener(satisfactionListener);
		
		// 各種メニューボタン
		ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
		menuMainImageButton.setOnClickListener(menuMainListener);
		ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
		menuVillageImageButton.setOnClickListener(menuVillageListener);
		ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
		menuRankingImageButton.setOnClickListener(menuRankingListener);
		ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);
		ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
		ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
		menuBbsImageButton.setOnClickListener(menuBbsListener);
		
		
		TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
		// Tapping the points total opens the collection history; tapping the spouse picture asks
		// whether to return to the title screen.
		diaTextView.setOnClickListener(diaHistoryListener);
		ImageView spouseImageView = (ImageView)findViewById(R.id.spouseImageView);
		spouseImageView.setOnClickListener(backTitleListener);
		
		Button aroundPrefectureButton = (Button)findViewById(R.id.aroundPrefectureButton);
		aroundPrefectureButton.setOnClickListener(aroundPrefectureListener);
		
		Button otherButton = (Button)findViewById(R.id.otherButton);
		// Opens a dialog of other apps; isEvent is set while it is open and cleared by its close
		// button.
		otherButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isEvent = true;
				final Dialog dialog = new Dialog(new ContextThemeWrapper(Mine2Activity.this, R.style.MyDialogTheme));
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.other_app_dialog);
				dialog.setTitle("おすすめゲーム");
				View yayoiButton = dialog.findViewById(R.id.yayoiButton);
				yayoiButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Logs a SELECT_CONTENT analytics event naming the app before the launch;
						// the first four buttons log one and the later buttons do not.
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Mine2Activity.this);
				        Bundle selectFeatureBundle = new Bundle();
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiYayoi");
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
				        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectFeatureBundle);
						
						PackageManager pm = getPackageManager();
						try{
							// getApplicationInfo throws NameNotFoundException when the package is
							// not installed, which leads to a store details page through a market:
							// URI; when it is installed, its launch intent starts in a new task.
							pm.getApplicationInfo("net.myojiyurai.myojiYayoi", 0);
					    	Intent i = pm.getLaunchIntentForPackage("net.myojiyurai.myojiYayoi");
					    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    	startActivity(i);
				    	} catch(PackageManager.NameNotFoundException e){
				    		Uri uri = Uri.parse("market://details?id=net.myojiyurai.myojiYayoi");
				    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(intent);
				    	}
					}
				});
				View bakumatsuButton = dialog.findViewById(R.id.bakumatsuButton);
				bakumatsuButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Mine2Activity.this);
				        Bundle selectFeatureBundle = new Bundle();
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiBakumatsu");
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
				        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectFeatureBundle);
						
						PackageManager pm = getPackageManager();
						try{
							pm.getApplicationInfo("net.obdefen.myojiBakumatsu", 0);
					    	Intent i = pm.getLaunchIntentForPackage("net.obdefen.myojiBakumatsu");
					    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    	startActivity(i);
				    	} catch(PackageManager.NameNotFoundException e){
				    		Uri uri = Uri.parse("market://details?id=net.obdefen.myojiBakumatsu");
				    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(intent);
				    	}
					}
				});
				View sengokuButton = dialog.findViewById(R.id.sengokuButton);
				sengokuButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Mine2Activity.this);
				        Bundle selectFeatureBundle = new Bundle();
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSengoku");
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
				        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectFeatureBundle);
						
						PackageManager pm = getPackageManager();
						try{
							pm.getApplicationInfo("net.obdefen.myojiSengoku", 0);
					    	Intent i = pm.getLaunchIntentForPackage("net.obdefen.myojiSengoku");
					    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    	startActivity(i);
				    	} catch(PackageManager.NameNotFoundException e){
				    		// For this button and the sengoku2 button, the fallback opens a web
				    		// landing page instead of a market: URI.
				    		Uri uri = Uri.parse("https://www.studio.example/landingpage/Sengoku1/");
				    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(intent);
				    	}
					}
				});
				View samuraiDiagnosticButton = dialog.findViewById(R.id.samuraiDiagnosticButton);
				samuraiDiagnosticButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Mine2Activity.this);
				        Bundle selectFeatureBundle = new Bundle();
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSamuraiDiagnostic");
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				        selectFeatureBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
				        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectFeatureBundle);
						
						PackageManager pm = getPackageManager();
						try{
							pm.getApplicationInfo("net.obdefen.myojiSamuraiDiagnostic", 0);
					    	Intent i = pm.getLaunchIntentForPackage("net.obdefen.myojiSamuraiDiagnostic");
					    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    	startActivity(i);
				    	} catch(PackageManager.NameNotFoundException e){
				    		Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSamuraiDiagnostic");
				    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(intent);
				    	}
					}
				});
				View heianButton = dialog.findViewById(R.id.heianButton);
				heianButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PackageManager pm = getPackageManager();
						try{
							pm.getApplicationInfo("net.obdefen.myojiHeian", 0);
					    	Intent i = pm.getLaunchIntentForPackage("net.obdefen.myojiHeian");
					    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    	startActivity(i);
				    	} catch(PackageManager.NameNotFoundException e){
				    		Uri uri = Uri.parse("market://details?id=net.obdefen.myojiHeian");
				    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(intent);
				    	}
					}
				});
				View sengoku3Button = dialog.findViewById(R.id.sengoku3Button);
				sengoku3Button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PackageManager pm = getPackageManager();
						try{
							pm.getApplicationInfo("net.obdefen.myojiSengoku3", 0);
					    	Intent i = pm.getLaunchIntentForPackage("net.obdefen.myojiSengoku3");
					    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    	startActivity(i);
				    	} catch(PackageManager.NameNotFoundException e){
				    		Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSengoku3");
				    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(intent);
				    	}
					}
				});
				View sengoku2Button = dialog.findViewById(R.id.sengoku2Button);
				sengoku2Button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PackageManager pm = getPackageManager();
						try{
							pm.getApplicationInfo("net.obdefen.myojiSengoku2", 0);
					    	Intent i = pm.getLaunchIntentForPackage("net.obdefen.myojiSengoku2");
					    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    	startActivity(i);
				    	} catch(PackageManager.NameNotFoundException e){
				    		Uri uri = Uri.parse("https://www.studio.example/landingpage/Sengoku2/");
				    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(intent);
				    	}
					}
				});
				View falconryButton = dialog.findViewById(R.id.falconryButton);
				falconryButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PackageManager pm = getPackageManager();
						try{
							pm.getApplicationInfo("net.obdefen.myojiFalconry", 0);
					    	Intent i = pm.getLaunchIntentForPackage("net.obdefen.myojiFalconry");
					    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    	startActivity(i);
				    	} catch(PackageManager.NameNotFoundException e){
				    		Uri uri = Uri.parse("market://details?id=net.obdefen.myojiFalconry");
				    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(intent);
				    	}
					}
				});
				View gempeiButton = dialog.findViewById(R.id.gempeiButton);
				gempeiButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PackageManager pm = getPackageManager();
						try{
							pm.getApplicationInfo("net.obdefen.myojiGempei", 0);
					    	Intent i = pm.getLaunchIntentForPackage("net.obdefen.myojiGempei");
					    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    	startActivity(i);
				    	} catch(PackageManager.NameNotFoundException e){
				    		Uri uri = Uri.parse("market://details?id=net.obdefen.myojiGempei");
				    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(intent);
				    	}
					}
				});
				View walkerButton = dialog.findViewById(R.id.walkerButton);
				walkerButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PackageManager pm = getPackageManager();
						try{
							pm.getApplicationInfo("net.obdefen.myojiWalker", 0);
					    	Intent i = pm.getLaunchIntentForPackage("net.obdefen.myojiWalker");
					    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    	startActivity(i);
				    	} catch(PackageManager.NameNotFoundException e){
				    		Uri uri = Uri.parse("market://details?id=net.obdefen.myojiWalker");
				    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(intent);
				    	}
					}
				});
				

				View closeButton = dialog.findViewById(R.id.closeButton);
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						isEvent = false;
					}
				});
				dialog.show();
			}
		});
    }
	
    /**
     * The navigation listeners start their target screen and finish this one, so onPause saves the
     * slot state and onDestroy stops the timers.
     */
    OnClickListener villageListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent( Mine2Activity.this, VillageActivity.class );
			startActivity( intent );
			finish();
		}
    };
    OnClickListener mineListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent( Mine2Activity.this, MineActivity.class );
			startActivity( intent );
			finish();
		}
    };
    /**
     * Requires officeRank 7 or higher; below that a non-cancelable notice is shown and its OK
     * clears isEvent. Otherwise the update timer is stopped before leaving.
     */
    OnClickListener aroundPrefectureListener = new OnClickListener() {
		public void onClick(View v) {
			isEvent = true;
			// Reads the preference file by its configured name instead of through settings; a
			// missing officeRank counts as 0.
			SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			int officeRank = 0;
			if( pref.getInt("officeRank",0) != 0 ) {
				officeRank = pref.getInt("officeRank",0);
			}
			if( officeRank < 7 ) {
				new AlertDialog.Builder(new ContextThemeWrapper(Mine2Activity.this, R.style.MyDialogTheme))
				.setCancelable( false )
				.setTitle("制圧")
				.setMessage("制圧ステージには「知事」になると進むことができます。\n頑張って村を大きくし、選挙のアイテムを準備しておきましょう。")
				.setNegativeButton("OK",new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								isEvent = false;
							}
				})
				.show().setCanceledOnTouchOutside(false);
				return;
			} else if( timerTask != null && mTimer != null ) {
				// Cancelled and nulled here, so onDestroy finds nothing left to cancel.
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			
			Intent intent = new Intent( Mine2Activity.this, AroundPrefectureSelectActivity.class );
			startActivity( intent );
			finish();
		}
    };
    /**
     * Lists active items in a dialog with image, expiry and description; the list is fetched once
     * when the dialog opens and does not refresh while it is shown.
     */
    OnClickListener itemListener = new OnClickListener() {
		public void onClick(View v) {
			isEvent = true;
  		  	// This query supplies the display keys used below: item_kind, item_image, item_name,
  		  	// item_text, item_from, item_effect_time and item_id.
  		  	final List activeItems = myojiWorldUserData.getIncreaseItemsForDialog();
  		  	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
  		  	final Dialog dialog = new Dialog(new ContextThemeWrapper(Mine2Activity.this, R.style.MyDialogTheme));
  		  	dialog.setContentView(R.layout.mine_item_dialog);
  		  	dialog.setTitle("使用中アイテム");
  		  	TextView timeTextView = (TextView)dialog.findViewById(R.id.timeTextView);
  		  	// The heading shows the current time in the same yyyy/MM/dd HH:mm format as each row's
  		  	// expiry.
  		  	timeTextView.setText("(" + sdf.format(new Date()) + "現在)");
  		  	ListView listView = (ListView)dialog.findViewById(R.id.listView);
  		  	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
  		  	listView.setAdapter( new BaseAdapter() {
  		  		@Override
  		  		public View getView(int position, View convertView, ViewGroup parent) {
  		  			View view = inflater.inflate(R.layout.mine_item_list, null);
  		  			ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
  		  			FontFitTextView nameTextView = (FontFitTextView)view.findViewById(R.id.nameTextView);
  		  			FontFitTextView descriptionTextView = (FontFitTextView)view.findViewById(R.id.descriptionTextView);  		  			
  		  		 	try {
  		  		 		String folder = "";
  		  		 		// item_kind picks the asset folder: 1 gives item/1/, 2 or 3 give item/2/,
  		  		 		// and 4, 5 and 6 have their own folders. Any other kind leaves the folder
  		  		 		// empty, and a failed open leaves the row without an image.
  		  		 		if(((Map)activeItems.get(position)).get("item_kind").toString().equals("1")) {
  		  		 			folder = "item/1/";
  		  		 		} else if(((Map)activeItems.get(position)).get("item_kind").toString().equals("2") ||
  		  		 				((Map)activeItems.get(position)).get("item_kind").toString().equals("3")) {
  		  		 			folder = "item/2/";
  		  		 		} else if(((Map)activeItems.get(position)).get("item_kind").toString().equals("4")) {
  		  		 			folder = "item/4/";
  		  		 		} else if(((Map)activeItems.get(position)).get("item_kind").toString().equals("5")) {
  		  		 			folder = "item/5/";
  		  		 		}else if(((Map)activeItems.get(position)).get("item_kind").toString().equals("6")) {
  		  		 			folder = "item/6/";
  		  		 		}
  		  		 		InputStream imageStream = getResources().getAssets().open(folder+((Map)activeItems.get(position)).get("item_image").toString());
  		  		 		Bitmap itemBitmap = BitmapFactory.decodeStream(imageStream);
  		  		 		SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(itemBitmap);
  		  	    		imageView.setImageBitmap(softRef.get()); 
  		  	    		imageStream.close();
  		  	    	} catch( Exception e ) {}
  		  			// 有効期限を表示
  		  			long finish = (long)Double.parseDouble(((Map)activeItems.get(position)).get("item_from").toString()) + (long)Double.parseDouble(((Map)activeItems.get(position)).get("item_effect_time").toString())*1000L;
  		  			// finish, computed just above, is item_from in ms plus item_effect_time in
  		  			// seconds times 1000, both parsed through Double so decimal text is accepted;
  		  			// item_from 1,000,000 with 86400 s gives 87,400,000 ms.
  		  			Date date = new Date(finish);
  		  			nameTextView.setText(((Map)activeItems.get(position)).get("item_name").toString() + " (" + sdf.format(date) + "まで有効)");
  		  			
  		  			long now = (new Date()).getTime();
  		  			// Whole days left, truncated toward zero; 4.9 days gives 4, and an expired
  		  			// item gives 0 or a negative number.
  		  			int restDay = (int)((finish - now) /24/60/60/1000);
  		  			// Only item_id 33 is drawn in red, and only when fewer than 5 whole days
  		  			// remain.
  		  			if( Integer.parseInt(((Map)activeItems.get(position)).get("item_id").toString()) == 33 ) {
	  		  			if( restDay < 5 ) {
	  		  				nameTextView.setTextColor(Color.RED);
	  		  			}
  		  			}
  		  			descriptionTextView.setText(((Map)activeItems.get(position)).get("item_text").toString());
  		  			return view;
  		  		}
  		  		@Override
  		  		public Object getItem(int position) {
  		  			return activeItems.get(position);
  		  		}
  		  		@Override
  		  		public int getCount() {
  		  			return activeItems.size();
  		  		}
  		  		@Override
  		  		public long getItemId(int position) {
  		  			return position;
  		  		}
  		  	});
  		  	View okButton = dialog.findViewById(R.id.okButton);
  		  	okButton.setOnClickListener(new View.OnClickListener() {
  		  		public void onClick(View v) {
  		  			dialog.dismiss();
  		  			isEvent = false;
  		  		}
  		  	});
  		  	dialog.show();
		}
    };

    /**
     * Handles down and move events, so dragging across several gems collects each one touched. A
     * gem is hit when the point lies strictly inside its slot's rectangle, sized to dia1Bitmap,
     * and only slots in status appear count, so fading-in and flying gems are ignored. Always
     * returns true, so the frame keeps receiving the rest of the gesture.
     */
    private class TouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
			float dpi = getResources().getDisplayMetrics().scaledDensity;	
			int action = event.getAction();
        	switch( action ) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            	
	        	int x = (int)event.getX();
				int y = (int)event.getY();
				
				for( int i=0;i<NUMBER_OF_DIA;i++ ) {
					Map item = dia.get(i);
					if( item.get("status").toString().equals("appear") ) {
						if( (Integer.parseInt(item.get("x").toString()) < x) && (x < Integer.parseInt(item.get("x").toString()) + dia1Bitmap.getWidth()) ) {
							if( (Integer.parseInt(item.get("y").toString()) < y) && (y < Integer.parseInt(item.get("y").toString()) + dia1Bitmap.getHeight()) ) {
								try {
									int ringerMode = ((AudioManager)getSystemService(AUDIO_SERVICE)).getRingerMode();
					                // Plays only when shortSound exists and the music preference
					                // is "1", the default; errors are logged and the collection
					                // still goes ahead.
					                if( shortSound != null && settings.getString("music", "1").equals("1") ) {
					                	shortSound.start();
					                	shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(MediaPlayer mp) {
											}
										});
					                }
								} catch( Exception e ) {
			    	        		e.printStackTrace();
			    	        	}
								
								long time = System.currentTimeMillis();
								// Resets the spawn time base, so the next gem waits a full
								// interval after this tap.
								lastCommingUpTime = time;
								
								ImageView jewelBox = (ImageView)findViewById(R.id.jewelBoxImageView); // 宝石箱の位置を取得する

								// Target: the jewel box's horizontal centre in its parent's
								// coordinates, and the box's top edge on screen from
								// getLocationOnScreen.
								int left = jewelBox.getLeft() + jewelBox.getWidth() / 2;
								int[] xy = new int[2];
								jewelBox.getLocationOnScreen(xy);
								
								
								final int index = i;
								ImageView diaImage = (ImageView)item.get("diaImageView");

								// Moves the gem from its slot by the target minus x and the target
								// minus y, in pixels, over 500 ms. The layout position is
								// unchanged, so onAnimationEnd hides the view and re-applies its
								// slot margins.
								TranslateAnimation anim = new TranslateAnimation(
							            Animation.RELATIVE_TO_SELF, 0.0f,
							            Animation.ABSOLUTE, left - Integer.parseInt(item.get("x").toString()),
							            Animation.ABSOLUTE, 0.0f,
							            Animation.ABSOLUTE, xy[1] - Integer.parseInt(item.get("y").toString()));
								anim.setDuration(500);
								anim.setAnimationListener(new AnimationListener(){
								    public void onAnimationEnd(Animation arg0){
							    		// After the flight the slot returns to waiting and is
							    		// empty, because dia was cleared when the flight began, so
							    		// update() may spawn into it again.
							    		dia.get(index).put( "status", "waiting" );
										dia.get(index).put( "lastCommingUpTime2", System.currentTimeMillis() );
								    	
										ImageView diaImage = (ImageView)dia.get(index).get("diaImageView");
										diaImage.setVisibility(ImageView.INVISIBLE);
								    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dia1Bitmap.getWidth(), dia1Bitmap.getHeight());
								    	params.gravity =  Gravity.TOP | Gravity.LEFT;
								    	params.setMargins(Integer.parseInt(dia.get(index).get("x").toString()), Integer.parseInt(dia.get(index).get("y").toString()), 0, 0);
								    	diaImage.setLayoutParams(params);
								    	
										// Points are granted only while there is room. With the
										// cap below 1000 the check comes before the addition, so
										// 999 plus a dia8 gives 1099. dia8 is worth 100, dia9 to
										// dia11 50, dia7 20, dia6 10 and the others 1, and each
										// counted gem is also recorded in the history.
										if( maxDia >= 1000 || diaPoints < 1000 ) {
											if( dia.get(index).get("face").toString().equals("dia6") ) {
												diaPoints += 10;
											} else if( dia.get(index).get("face").toString().equals("dia7") ) {
												diaPoints += 20;
											} else if( dia.get(index).get("face").toString().equals("dia8") ) {
												diaPoints += 100;
											} else if( dia.get(index).get("face").toString().equals("dia9") ||
													dia.get(index).get("face").toString().equals("dia10") ||
													dia.get(index).get("face").toString().equals("dia11") ) {
												diaPoints += 50;
											} else {
												diaPoints += 1;
											}
							        		myojiWorldUserData.insertDiaHistory(dia.get(index).get("face").toString());	// コレクションする
										}

										// The face is reset after scoring, so the face string
										// below records this slot as dia1.
										dia.get(index).put( "face", "dia1" );
										TextView textView = (TextView)findViewById(R.id.diaTextView);
										textView.setText(diaPoints + "\nダイヤ");

										// Points are stored on every collection, not only on
										// pause.
										IneCrypt.setInePointsHarvest(Mine2Activity.this, diaPoints );
										//SharedPreference保存時の文字列ベース
							    		
							    	    String faceString = "";
							    	    // Same encoding as update(): dia1 to dia9 as digits, dia10
							    	    // as A, dia11 as B and anything else as 0. It is only
							    	    // staged in the editor and is committed by the autosave
							    	    // timer or onPause.
							    	    for( int j=0;j<NUMBER_OF_DIA;j++ ) {
							    	    	if( dia.get(j).get("face").toString().equals("dia1") ) {
							    	    		faceString += "1";
							    	    	} else if( dia.get(j).get("face").toString().equals("dia2") ) {
							    	    		faceString += "2";
							    	    	} else if( dia.get(j).get("face").toString().equals("dia3") ) {
							    	    		faceString += "3";
							    	    	} else if( dia.get(j).get("face").toString().equals("dia4") ) {
							    	    		faceString += "4";
							    	    	} else if( dia.get(j).get("face").toString().equals("dia5") ) {
							    	    		faceString += "5";
							    	    	} else if( dia.get(j).get("face").toString().equals("dia6") ) {
							    	    		faceString += "6";
							    	    	} else if( dia.get(j).get("face").toString().equals("dia7") ) {
							    	    		faceString += "7";
							    	    	} else if( dia.get(j).get("face").toString().equals("dia8") ) {
							    	    		faceString += "8";
							    	    	} else if( dia.get(j).get("face").toString().equals("dia9") ) {
							    	    		faceString += "9";
							    	    	} else if( dia.get(j).get("face").toString().equals("dia10") ) {
							    	    		faceString += "A";
							    	    	} else if( dia.get(j).get("face").toString().equals("dia11") ) {
							    	    		faceString += "B";
							    	    	} else {
							    	    		faceString += "0";
							    	    	}
							    	    }
							    	    editor.putString("diaFace2", faceString);
							    	    
								    } public void onAnimationRepeat(Animation arg0){} public void onAnimationStart(Animation arg0){
								    	FrameLayout harvestFrameLayout = (FrameLayout)findViewById(R.id.harvestFrameLayout);
								} });
								((ImageView)item.get("diaImageView")).startAnimation(anim);
								// Set right after the flight starts, so later move events in the
								// same drag skip this slot; dia false keeps update() from
								// re-showing the slot, and commingUpTime records the collection
								// time.
								item.put("status", "damaging");
								item.put("commingUpTime", System.currentTimeMillis());
								item.put("dia", false);

					} } } } } 
			return true;
		}
    };
    
    /**
     * Opens the same item purchase screen as the second entry of the item menu.
     */
    OnClickListener sellerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent( Mine2Activity.this, ItemMineActivity.class );
			startActivity( intent );
			finish();
		}
    };
    /**
     * Shows satisfaction from buildings plus items as one spouse icon with a count of whole
     * hundreds and a gauge 2 dp wide per remaining point. A satisfaction of 250 shows x2 and a 100
     * dp gauge; under 100 the icon row is hidden.
     */
    OnClickListener satisfactionListener = new OnClickListener() {
		public void onClick(View v) {
			final Dialog resultDialog = new Dialog(new ContextThemeWrapper(Mine2Activity.this, R.style.MyDialogTheme));
			resultDialog.setContentView(R.layout.satisfaction_dialog);
			resultDialog.setTitle("村人の満足度");
			int satisfaction = myojiWorldUserData.getSatisfactionBuildings() + myojiWorldUserData.getSatisfactionItem();
			if( satisfaction >= 100 ) {
				// 100ごとに伴侶のアイコンを表示
				if( getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getString("sex", "0").equals("0") ) {
					ImageView imageView = (ImageView)resultDialog.findViewById(R.id.satisfactionImageView);
					imageView.setImageResource(R.drawable.woman50);
				} else {
					ImageView imageView = (ImageView)resultDialog.findViewById(R.id.satisfactionImageView);
					imageView.setImageResource(R.drawable.man50);
				}
				TextView countTextView = (TextView)resultDialog.findViewById(R.id.countTextView);
				countTextView.setText("x" + satisfaction / 100);
			} else {
				LinearLayout linearLayout = (LinearLayout)resultDialog.findViewById(R.id.linearLayout);
				linearLayout.setVisibility(View.INVISIBLE);
			}
			// 100未満の端数をゲージで表示
			float density = getResources().getDisplayMetrics().density;
			View gaugeView = resultDialog.findViewById(R.id.gaugeView);
			int gaugeWidth = (int)(satisfaction % 100 * 2 * density);
			gaugeView.setLayoutParams(new LinearLayout.LayoutParams(gaugeWidth, (int)(density * 20)));
			View okButton = resultDialog.findViewById(R.id.okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					resultDialog.dismiss();
				}
			});
			resultDialog.show();
			// At zero, a hint dialog opens on top of the gauge dialog.
			if( satisfaction == 0 ) {
				new AlertDialog.Builder(new ContextThemeWrapper(Mine2Activity.this, R.style.MyDialogTheme))
				.setTitle("満足度")
				.setMessage("まだ満足度が0％です。伴侶にプレゼントをあげてみましょう")
				.setPositiveButton("OK", null)
				.show().setCanceledOnTouchOutside(false);
			}
		}
    };
    /**
     * Shows each collected face with its running count; the total in the heading comes from a
     * separate query.
     */
    OnClickListener diaHistoryListener = new OnClickListener() {
		public void onClick(View v) {
			isEvent = true;
			final List diaHistory = myojiWorldUserData.getDiaHistory();
			long diaHistoryCount = myojiWorldUserData.getDiaHistoryCount();
			final Dialog dialog = new Dialog(new ContextThemeWrapper(Mine2Activity.this, R.style.MyDialogTheme));
			dialog.setContentView(R.layout.dia_history_dialog);
			dialog.setTitle("これまでの採掘数");
			FontFitTextView diaTextView = (FontFitTextView)dialog.findViewById(R.id.diaTextView);
			diaTextView.setVisibility(View.VISIBLE);
			diaTextView.setText("これまでに採掘した数(計" + diaHistoryCount + "個)");
			ListView listView = (ListView)dialog.findViewById(R.id.listView);
			final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			listView.setAdapter( new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = inflater.inflate(R.layout.dia_history_list, null);
					ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
					TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
					Map history = (Map)diaHistory.get(position);
					// dia_kind is used directly as the drawable name, so it must name a drawable
					// such as dia1; dia9, dia10 and dia11 share one label.
					imageView.setImageResource(getResources().getIdentifier(history.get("dia_kind").toString(), "drawable", getPackageName()));
					if( history.get("dia_kind").equals("dia1") ) {
						nameTextView.setText("ダイヤ");
					} else if( history.get("dia_kind").equals("dia2") ) {
						nameTextView.setText("エメラルド");
					} else if( history.get("dia_kind").equals("dia3") ) {
						nameTextView.setText("ゴールド");
					} else if( history.get("dia_kind").equals("dia4") ) {
						nameTextView.setText("サファイヤ");
					} else if( history.get("dia_kind").equals("dia5") ) {
						nameTextView.setText("ルビー");
					} else if( history.get("dia_kind").equals("dia6") ) {
						nameTextView.setText("大きいダイヤ");
					} else if( history.get("dia_kind").equals("dia7") ) {
						nameTextView.setText("もっと大きいダイヤ");
					} else if( history.get("dia_kind").equals("dia8") ) {
						nameTextView.setText("プラチナダイヤ");
					} else if( history.get("dia_kind").equals("dia9") ) {
						nameTextView.setText("ハートのダイヤ");
					} else if( history.get("dia_kind").equals("dia10") ) {
						nameTextView.setText("ハートのダイヤ");
					} else if( history.get("dia_kind").equals("dia11") ) {
						nameTextView.setText("ハートのダイヤ");
					}
					// dia_count is parsed as a long and grouped with the default locale's
					// separators; 12345 becomes 12,345 in English locales.
					descriptionTextView.setText(NumberFormat.getNumberInstance().format(Long.parseLong(history.get("dia_count").toString())) + "個");
					return view;
				}
				@Override
				public Object getItem(int position) {
					return diaHistory.get(position);
				}
				@Override
				public int getCount() {
					return diaHistory.size();
				}
				@Override
				public long getItemId(int position) {
					return position;
				}
			});
			View okButton = dialog.findViewById(R.id.okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					isEvent = false;
				}
			});
			dialog.show();
		}
    };
    /**
     * Asks before leaving for the title screen; cancel closes the dialog and nothing else happens.
     */
    OnClickListener backTitleListener = new OnClickListener() {
		public void onClick(View v) {
			new AlertDialog.Builder(new ContextThemeWrapper(Mine2Activity.this, R.style.MyDialogTheme))
			.setTitle("タイトル画面")
			.setMessage("タイトル画面に戻ります。よろしいですか？")
			.setNegativeButton("キャンセル", null)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent( Mine2Activity.this, TopActivity.class );
					startActivity( intent );
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
		}
    };
    /**
     * Item menu: any choice cancels the update timer first, then opens the chosen screen and
     * finishes this one; three of the four choices pass goTo=mine. Dismissing the menu keeps the
     * timer running.
     */
    OnClickListener menuMainListener = new OnClickListener() {
		public void onClick(View v) {
			final CharSequence[] items = {"所有アイテム", "アイテム購入", "交換", "村の財政記録"};
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Mine2Activity.this, R.style.MyDialogTheme));
			builder.setTitle("アイテム")
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancelled but not nulled; onDestroy cancels it again, and a second cancel
					// has no effect.
					if( mTimer != null ) {
						mTimer.cancel();
					}
					if( which == 0 ) {
						Intent intent = new Intent( Mine2Activity.this, ItemOwnActivity.class );
						intent.putExtra("goTo", "mine");
						startActivity( intent );
						finish();
					} else if( which == 1 ) {
						Intent intent = new Intent( Mine2Activity.this, ItemMineActivity.class );
						startActivity( intent );
						finish();
					} else if( which == 2 ) {
						Intent intent = new Intent( Mine2Activity.this, ItemChangeActivity.class );
						intent.putExtra("goTo", "mine");
						startActivity( intent );
						finish();
					} else if( which == 3 ) {
						Intent intent = new Intent( Mine2Activity.this, DiaHistoryActivity.class );
						intent.putExtra("goTo", "mine");
						startActivity( intent );
						finish();
					}
				}
			})
			.setCancelable(true);
			builder.create().show();
		}
    };
    
    /**
     * Called every 100 ms on the main thread. It first re-shows gems restored from preferences,
     * then, once the spawn interval has elapsed, tries to spawn at most one new gem, and finally
     * rebuilds diaFace for saving.
     */
    void update() {
    	// ダイヤの更新
    	long now = System.currentTimeMillis();
        for( int i=0;i<NUMBER_OF_DIA;i++ ) {
			// Only restored slots match: a spawned slot leaves waiting at once, and a tapped slot
			// has dia false, so this branch fires just on the first tick after onCreate for each
			// slot restored as true.
			if( dia.get(i).get("status").toString().equals("waiting") &&
					(dia.get(i).get("dia") != null) &&
					(Boolean)dia.get(i).get("dia") ) {
				
				// Restored gems take the restored time base as their appearance time.
				dia.get(i).put( "commingUpTime", lastCommingUpTime );
				ImageView diaImage = (ImageView)dia.get(i).get("diaImageView");
				diaImage.setVisibility(View.VISIBLE);

			    // Fades the gem in over 1 s. The appear status set just below is overwritten by
			    // moving at the end of this block, so the slot becomes tappable only when the
			    // fade's end listener sets appear.
			    ObjectAnimator alpha = ObjectAnimator.ofFloat(diaImage, "alpha", 0.0f, 1.0f);
			    alpha.setDuration(1000);
			    final int index = i;
			    alpha.addListener(new AnimatorListenerAdapter() {
			        @Override
			        public void onAnimationEnd(Animator animation) {
						dia.get(index).put( "status", "appear" );
			        }
			    });
			    alpha.start();
			    dia.get(i).put( "status", "appear" );
			    //■表情を抽選
			    int r = (int)(Math.random()*100);
			    if( settings.getString("spouseKind", "").toString().equals("1") ) {
				    if( r < 20 - premiumEffect * 12 / 100 ) {
				    	diaImage.setImageBitmap( dia1Bitmap );
				    	dia.get(i).put( "face", "dia1" );
				    } else if( r < 35 - premiumEffect * 12 / 100 ) {
				    	diaImage.setImageBitmap( dia2Bitmap );
				    	dia.get(i).put( "face", "dia2" );
				    } else if( r < 50 - premiumEffect * 12 / 100 ) {
				    	diaImage.setImageBitmap( dia3Bitmap );
				    	dia.get(i).put( "face", "dia3" );
				    } else if( r < 65 - premiumEffect * 12 / 100 ) {
				    	diaImage.setImageBitmap( dia4Bitmap );
				    	dia.get(i).put( "face", "dia4" );
				    } else if( r < 80 - premiumEffect * 12 / 100 ) {
				    	diaImage.setImageBitmap( dia5Bitmap );
				    	dia.get(i).put( "face", "dia5" );
				    } else if( r < 88 - premiumEffect * 10 / 100 ) {
				    	diaImage.setImageBitmap( dia6Bitmap );
				    	dia.get(i).put( "face", "dia6" );
				    } else if( r < 92 - premiumEffect * 8 / 100 ) {
				    	diaImage.setImageBitmap( dia7Bitmap );
				    	dia.get(i).put( "face", "dia7" );
				    } else if( r < 94 - premiumEffect * 6 / 100 ) {
				    	diaImage.setImageBitmap( dia9Bitmap );
				    	dia.get(i).put( "face", "dia9" );
				    } else if( r < 96 - premiumEffect * 4 / 100 ) {
				    	diaImage.setImageBitmap( dia10Bitmap );
				    	dia.get(i).put( "face", "dia10" );
				    } else if( r < 98 - premiumEffect * 2 / 100 ) {
				    	diaImage.setImageBitmap( dia11Bitmap );
				    	dia.get(i).put( "face", "dia11" );
				    } else {
				    	diaImage.setImageBitmap( dia8Bitmap );
				    	dia.get(i).put( "face", "dia8" );
				    }
				} else {
				    // Other spouse kinds at premiumEffect 0: dia6 gets 14%, dia7 2%, and dia9,
				    // dia10, dia11 and dia8 1% each; the thresholds shift by smaller multiples of
				    // premiumEffect than in the branch above.
				    if( r < 20 - premiumEffect * 6 / 100 ) {
				    	diaImage.setImageBitmap( dia1Bitmap );
				    	dia.get(i).put( "face", "dia1" );
				    } else if( r < 35 - premiumEffect * 6 / 100 ) {
				    	diaImage.setImageBitmap( dia2Bitmap );
				    	dia.get(i).put( "face", "dia2" );
				    } else if( r < 50 - premiumEffect * 6 / 100 ) {
				    	diaImage.setImageBitmap( dia3Bitmap );
				    	dia.get(i).put( "face", "dia3" );
				    } else if( r < 65 - premiumEffect * 6 / 100 ) {
				    	diaImage.setImageBitmap( dia4Bitmap );
				    	dia.get(i).put( "face", "dia4" );
				    } else if( r < 80 - premiumEffect * 6 / 100 ) {
				    	diaImage.setImageBitmap( dia5Bitmap );
				    	dia.get(i).put( "face", "dia5" );
				    } else if( r < 94 - premiumEffect * 5 / 100 ) {
				    	diaImage.setImageBitmap( dia6Bitmap );
				    	dia.get(i).put( "face", "dia6" );
				    } else if( r < 96 - premiumEffect * 4 / 100 ) {
				    	diaImage.setImageBitmap( dia7Bitmap );
				    	dia.get(i).put( "face", "dia7" );
				    } else if( r < 97 - premiumEffect * 3 / 100 ) {
				    	diaImage.setImageBitmap( dia9Bitmap );
				    	dia.get(i).put( "face", "dia9" );
				    } else if( r < 98 - premiumEffect * 2 / 100 ) {
				    	diaImage.setImageBitmap( dia10Bitmap );
				    	dia.get(i).put( "face", "dia10" );
				    } else if( r < 99 - premiumEffect * 1 / 100 ) {
				    	diaImage.setImageBitmap( dia11Bitmap );
				    	dia.get(i).put( "face", "dia11" );
				    } else {
				    	diaImage.setImageBitmap( dia8Bitmap );
				    	dia.get(i).put( "face", "dia8" );
				    }
				}
				dia.get(i).put( "status", "moving" );
			}
        }
        
        //■出現のタイミング
        if( now > lastCommingUpTime + (long)(diaSpeed*100/(100+itemEffect)) ) {

			//■個々のダイヤの出現
			for( int i=0;i<NUMBER_OF_DIA;i++ ) {
    			// Reached only once now is past lastCommingUpTime by
    			// diaSpeed*100/(100+itemEffect) ms. Example: 6000 with itemEffect 50 → 4000 ms.
    			// Slots that are busy or already hold a diamond are skipped.
    			if( !dia.get(i).get("status").equals("waiting") ||
    					(dia.get(i).get("dia") != null && (Boolean)dia.get(i).get("dia")) ) {
    				continue;
    			}
    			int x;
        		int y;
       			x = Integer.parseInt(dia.get(i).get("x").toString());
       			y = Integer.parseInt(dia.get(i).get("y").toString());

				// ■乱数を作る
        		int r = (int)(Math.random() * 30);
				// Each eligible slot has a 1-in-30 draw per tick, scanned in index order, and the
				// loop stops at the first win, so at most one gem spawns per tick. If no slot
				// wins, the time base is unchanged and the next tick, 100 ms later, tries again.
				if( r < 1 ) {
					// A slot that has never spawned (commingUpTime 0) gets the time base plus one
					// step, 15,000 ms at itemEffect 0; any other slot gets now.
					if( dia.get(i).get("commingUpTime") == null || (Long.parseLong(dia.get(i).get("commingUpTime").toString()) == 0) ) {
						dia.get(i).put( "commingUpTime", lastCommingUpTime + (long)(1500000/(100+itemEffect)) );
					} else {
						dia.get(i).put( "commingUpTime", now );
					}

					// Catch-up: if the time base is within 1700000/(100+itemEffect) ms of now
					// (17,000 ms at itemEffect 0), it jumps to now; otherwise it advances one step
					// of 1500000/(100+itemEffect) ms. After a long absence each spawn moves it on
					// by 15 s, so the spawn condition keeps holding and gems keep spawning on
					// later ticks until the base is within 17 s of now or no empty slot is left.
					if( now < lastCommingUpTime + 1700000/(100+itemEffect) ) {
						lastCommingUpTime = now;
					} else {
						lastCommingUpTime += (long)(1500000/(100+itemEffect));
					}
	    			ImageView diaImage = (ImageView)dia.get(i).get("diaImageView");
	    			diaImage.setVisibility(View.VISIBLE);

				    ObjectAnimator alpha = ObjectAnimator.ofFloat(diaImage, "alpha", 0.0f, 1.0f);
				    alpha.setDuration(1000);
				    final int index = i;
				    alpha.addListener(new AnimatorListenerAdapter() {
				        @Override
				        public void onAnimationEnd(Animator animation) {
							dia.get(index).put( "status", "appear" );
				        }
				    });
				    alpha.start();
				    dia.get(i).put( "status", "appear" );
				    //■表情を抽選
				    r = (int)(Math.random()*100);
				    // Same face table and odds as the restore branch above.
				    if( settings.getString("spouseKind", "").toString().equals("1") ) {
					    if( r < 20 - premiumEffect * 12 / 100 ) {
					    	diaImage.setImageBitmap( dia1Bitmap );
					    	dia.get(i).put( "face", "dia1" );
					    } else if( r < 35 - premiumEffect * 12 / 100 ) {
					    	diaImage.setImageBitmap( dia2Bitmap );
					    	dia.get(i).put( "face", "dia2" );
					    } else if( r < 50 - premiumEffect * 12 / 100 ) {
					    	diaImage.setImageBitmap( dia3Bitmap );
					    	dia.get(i).put( "face", "dia3" );
					    } else if( r < 65 - premiumEffect * 12 / 100 ) {
					    	diaImage.setImageBitmap( dia4Bitmap );
					    	dia.get(i).put( "face", "dia4" );
					    } else if( r < 80 - premiumEffect * 12 / 100 ) {
					    	diaImage.setImageBitmap( dia5Bitmap );
					    	dia.get(i).put( "face", "dia5" );
					    } else if( r < 88 - premiumEffect * 10 / 100 ) {
					    	diaImage.setImageBitmap( dia6Bitmap );
					    	dia.get(i).put( "face", "dia6" );
					    } else if( r < 92 - premiumEffect * 8 / 100 ) {
					    	diaImage.setImageBitmap( dia7Bitmap );
					    	dia.get(i).put( "face", "dia7" );
					    } else if( r < 94 - premiumEffect * 6 / 100 ) {
					    	diaImage.setImageBitmap( dia9Bitmap );
					    	dia.get(i).put( "face", "dia9" );
					    } else if( r < 96 - premiumEffect * 4 / 100 ) {
					    	diaImage.setImageBitmap( dia10Bitmap );
					    	dia.get(i).put( "face", "dia10" );
					    } else if( r < 98 - premiumEffect * 2 / 100 ) {
					    	diaImage.setImageBitmap( dia11Bitmap );
					    	dia.get(i).put( "face", "dia11" );
					    } else {
					    	diaImage.setImageBitmap( dia8Bitmap );
					    	dia.get(i).put( "face", "dia8" );
					    }
					} else {
					    if( r < 20 - premiumEffect * 6 / 100 ) {
					    	diaImage.setImageBitmap( dia1Bitmap );
					    	dia.get(i).put( "face", "dia1" );
					    } else if( r < 35 - premiumEffect * 6 / 100 ) {
					    	diaImage.setImageBitmap( dia2Bitmap );
					    	dia.get(i).put( "face", "dia2" );
					    } else if( r < 50 - premiumEffect * 6 / 100 ) {
					    	diaImage.setImageBitmap( dia3Bitmap );
					    	dia.get(i).put( "face", "dia3" );
					    } else if( r < 65 - premiumEffect * 6 / 100 ) {
					    	diaImage.setImageBitmap( dia4Bitmap );
					    	dia.get(i).put( "face", "dia4" );
					    } else if( r < 80 - premiumEffect * 6 / 100 ) {
					    	diaImage.setImageBitmap( dia5Bitmap );
					    	dia.get(i).put( "face", "dia5" );
					    } else if( r < 94 - premiumEffect * 5 / 100 ) {
					    	diaImage.setImageBitmap( dia6Bitmap );
					    	dia.get(i).put( "face", "dia6" );
					    } else if( r < 96 - premiumEffect * 4 / 100 ) {
					    	diaImage.setImageBitmap( dia7Bitmap );
					    	dia.get(i).put( "face", "dia7" );
					    } else if( r < 97 - premiumEffect * 3 / 100 ) {
					    	diaImage.setImageBitmap( dia9Bitmap );
					    	dia.get(i).put( "face", "dia9" );
					    } else if( r < 98 - premiumEffect * 2 / 100 ) {
					    	diaImage.setImageBitmap( dia10Bitmap );
					    	dia.get(i).put( "face", "dia10" );
					    } else if( r < 99 - premiumEffect * 1 / 100 ) {
					    	diaImage.setImageBitmap( dia11Bitmap );
					    	dia.get(i).put( "face", "dia11" );
					    } else {
					    	diaImage.setImageBitmap( dia8Bitmap );
					    	dia.get(i).put( "face", "dia8" );
					    }
					}
					dia.get(i).put( "status", "moving" );
					// Marks the slot as holding a gem; onPause saves this flag, and it keeps the
					// slot out of later spawn draws.
					dia.get(i).put( "dia", true );
    				
					break;
    			}
        	}
			// ■ダイヤの表情を保存用の文字列にする
    	    diaFace = "";
    	    // Rebuilt only on ticks where the spawn interval has elapsed. Every face is one of the
    	    // eleven values set in this class, so the string gets one character per slot, the
    	    // length onCreate requires.
    	    for( int i=0;i<NUMBER_OF_DIA;i++ ) {
    	    	if( dia.get(i).get("face").toString().equals("dia1") ) {
    	    		diaFace += "1";
    	    	} else if( dia.get(i).get("face").toString().equals("dia2") ) {
    	    		diaFace += "2";
    	    	} else if( dia.get(i).get("face").toString().equals("dia3") ) {
    	    		diaFace += "3";
    	    	} else if( dia.get(i).get("face").toString().equals("dia4") ) {
    	    		diaFace += "4";
    	    	} else if( dia.get(i).get("face").toString().equals("dia5") ) {
    	    		diaFace += "5";
    	    	} else if( dia.get(i).get("face").toString().equals("dia6") ) {
    	    		diaFace += "6";
    	    	} else if( dia.get(i).get("face").toString().equals("dia7") ) {
    	    		diaFace += "7";
    	    	} else if( dia.get(i).get("face").toString().equals("dia8") ) {
    	    		diaFace += "8";
    	    	} else if( dia.get(i).get("face").toString().equals("dia9") ) {
    	    		diaFace += "9";
    	    	} else if( dia.get(i).get("face").toString().equals("dia10") ) {
    	    		diaFace += "A";
    	    	} else if( dia.get(i).get("face").toString().equals("dia11") ) {
    	    		diaFace += "B";
    	    	}
    	    }
    	    // Only staged; the autosave timer or onPause commits it.
    	    editor.putString("diaFace2", diaFace);
        }
    }
    @Override
    public void onDestroy(){
    	// ■タイマーを終了させる
    	if( timerTask != null ) {
    		timerTask.cancel();
    	}
    	if( mTimer != null ) {
    		mTimer.cancel();
    	}
    	timerTask = null;
    	mTimer = null;
    	if( timerAutoSave != null ) {
        	timerAutoSave.cancel();
    	}
    	if( shortSound != null ) {
    		shortSound.release();
    	}
    	super.onDestroy();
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
    public void onPause(){
    	//■ダイヤの状態をSharedPreferenceに保存
    	for( int i=0;i<NUMBER_OF_DIA;i++ ) {
    		if( dia.get(i).get("dia") != null ) {
        		editor.putBoolean("dia"+i+"_2",(Boolean)dia.get(i).get("dia"));
        	} else {
        		editor.putBoolean("dia"+i+"_2",false);
        	}
    	}
    	editor.putLong("lastCommingUpTime2",lastCommingUpTime);
    	editor.putString("diaFace2",diaFace);
    	editor.commit();
    	super.onPause();
    }
	
}
