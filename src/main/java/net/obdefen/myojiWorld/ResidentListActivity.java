/*
 * Lists the player's households in a ListView, 100 rows per page, and offers a menu of actions for
 * each household. onCreate loads the household list once into itemList and builds an adapter that
 * reads rows at index position + (page - 1) * 100. It also wires the paging and menu buttons. The
 * next and previous listeners only change the shared page field, toggle the two buttons and ask
 * the adapter to redraw. Tapping a row opens a ten-option dialog: most options check whether
 * another package is installed and either launch it or call a confirm method that offers its store
 * page, one opens an in-app activity, and the last shows how the household's members arrived.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 村人一覧情報画面
 */
public class ResidentListActivity extends TemplateGameMainActivity {
	
	/**
	 * Master data singleton; this class uses it to look up a surname id from its kanji and a
	 * country record by id.
	 */
	MyojiWorldData myojiWorldData;
	SQLiteDatabase myojiWorldDataDb;
	
	/**
	 * Household rows from MyojiWorldUserData.getResident(), each a Map read by the keys own_flg,
	 * myoji and population. The list is loaded once in onCreate and shared by the adapter, the row
	 * click handler and both paging listeners.
	 */
	List itemList;

	/** データ管理 */
	MyojiWorldUserData myojiWorldUserData;
	
	/** データベース */
	SQLiteDatabase myojiWorldUserDataDb;
	
	/** ページ */
	int page = 1;
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// レイアウト設定
	    setContentView(R.layout.resident_list);

	    // Both data singletons are fetched with the asset manager, and a readable database is
	    // opened from each before getResident is queried.
	    myojiWorldData = MyojiWorldData.getInstance(this,getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();
		
	    myojiWorldUserData = MyojiWorldUserData.getInstance(this,getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();
		
		itemList = myojiWorldUserData.getResident();
		
		Button nextButton = (Button)findViewById(R.id.nextButton);
		// Next is enabled only when there are more than 100 households: 100 fills a single page
		// with Next off, while 101 leaves one row for page 2.
		if(itemList.size() > 100){
			nextButton.setEnabled(true);
		}else{
			nextButton.setEnabled(false);
		}
		
		// This is the same preferences file the sex setting is read from.
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	    
		/** 項目リスト */
		ListView listView = (ListView)findViewById(R.id.listView);
		// One inflater shared by every row of the main list.
		final LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter(){
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Each call inflates a fresh row and ignores the recycled view passed in, so
				// nothing from an earlier row carries over.
				view = layoutInflater.inflate(R.layout.resident_list_list, null);
				ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
				TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
				ImageView rareImageView = (ImageView)view.findViewById(R.id.rareImageView);
				// Maps the visible position to the whole list through the current page: on page 3,
				// position 5 reads index 205.
				Map data = (Map)itemList.get(position + ((page - 1) * 100));
				
				// Any exception inside this block is swallowed, for example a missing key, an
				// unparsable number or an absent asset. The row is then returned with whatever was
				// set before the failure.
				try{
					// own_flg 1 marks the player's own house, drawn with the player's figure. The
					// sex setting "0" picks the man image; any other value, including the empty
					// default when the setting is unset, picks the woman image.
					if(Integer.parseInt(data.get("own_flg").toString()) == 1){
						// 自分の家
						String sex = settings.getString("sex", "");
						if(sex.equals("0")){
							imageView.setImageResource(R.drawable.man50);
						}else{
							imageView.setImageResource(R.drawable.woman50);
						}
					}else{
				        AssetManager am = getResources().getAssets();
				        // Every other house shows the same fixed asset image. The soft reference
				        // is dereferenced straight away, so the ImageView holds the bitmap
				        // strongly, and the stream is closed after decoding.
				        InputStream is = am.open("item/" + 5 + "/" + 90 + ".png");
				        Bitmap bmp = BitmapFactory.decodeStream(is);
				        SoftReference<Bitmap> readBitmap = new SoftReference<Bitmap>(bmp);
						imageView.setImageBitmap(readBitmap.get());
						is.close();
					}
					nameTextView.setText(data.get("myoji").toString() + "家");
					// 区切り文字追加
					NumberFormat numberFormat = NumberFormat.getNumberInstance();
					// Population is grouped with the default locale's separators, so 12345 becomes
					// 12,345 in an English locale.
					descriptionTextView.setText(numberFormat.format(Integer.parseInt(data.get("population").toString())) + "人");
					// レア表示
					
					// ID検索：
					int myoji_id = myojiWorldData.getMyojiByKanji(data.get("myoji").toString());
					// An id of 0 or above 5000 shows item158, and an id below 1000 shows item156.
					// Ids from 1000 through 5000 leave the badge as the layout defines it: 4500
					// sets nothing here, while 800 shows item156.
					if(myoji_id == 0 || myoji_id > 5000){
						rareImageView.setImageResource(R.drawable.item158);
						rareImageView.setVisibility(View.VISIBLE);
						
					}else{
						if(myoji_id < 1000){
							rareImageView.setImageResource(R.drawable.item156);
							rareImageView.setVisibility(View.VISIBLE);
						}
					}
					
					
				}catch(Exception e){}
				
				return view;
			}
			@Override
			public long getItemId(int position) {
				// Ids are absolute indexes into itemList, matching getItem below.
				return position+ ((page - 1) * 100);
			}
			@Override
			public Object getItem(int position) {
				return itemList.get(position + ((page - 1) * 100));
			}
			@Override
			public int getCount() {
				// Only the last page can be partial. With 250 households, page 3 gives 250 / 100 =
				// 2 = page - 1 and so 50 rows, while pages 1 and 2 give 100. With 0 households,
				// page 1 yields 0 % 100 = 0 rows.
				if(itemList.size() / 100 == page - 1){
					return itemList.size() % 100;
				}else{
					return 100;
				}
			}
		});
	    listView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Absolute index into itemList, computed the same way as in getView.
				final int num = position + ((page - 1) * 100);
				Map data = (Map)itemList.get(num);
				
				// The order of these labels fixes the which values, 0 through 9, that are tested
				// below.
				final CharSequence[] items = {"家の由来は？","家の戦国時代を振り返る","家の弥生時代を振り返る","御守を作る","家の有名人は？","家系図を作る","家と相性の良い座席を診断","気になるあの家との相性","家の運勢は？","家の構成"};
				// Dialogs are themed by wrapping this activity with MyDialogTheme; every dialog in
				// this class follows the same pattern.
				Context contextThemeWrapper = new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme);
				// AlertDialogの生成ステート1：コンテキストを渡す
				AlertDialog.Builder dialogChoice = new AlertDialog.Builder(contextThemeWrapper);
				// AlertDialogの生成ステート2：ダイアログ設定
				dialogChoice.setTitle(data.get("myoji").toString() + "家").setItems(items,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// For option 0, getApplicationInfo throws NameNotFoundException when the
						// package is not installed, and that sends control to the store
						// confirmation instead of a launch.
						if(which == 0){
							// 由来をみる
							Intent intent = null;
							// 由来詳細表示
							final String myojiKanji = data.get("myoji").toString();
							PackageManager pm = getPackageManager();
							try {
								pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);
								// 由来世界があったら起動
								intent = new Intent();
								// NEW_TASK together with MULTIPLE_TASK starts the other app in a
								// new task of its own rather than on this activity's back stack.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								// With no surname, the other app is simply opened at its launch
								// activity. Otherwise its SearchResultActivity is started
								// directly, with the kanji and eval false as extras.
								if(myojiKanji == null || myojiKanji.length() == 0){
									intent = pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
								}else{
									intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
									intent.putExtra("myojiKanji", myojiKanji);
									intent.putExtra("eval", false);
								}
								startActivity(intent);
							} catch (NameNotFoundException e) {
								// 由来世界ダウンロードへ
								confirmMarketMyojiAndroid();
							}
						}else if(which == 1){
							// 戦国時代
							PackageManager pm = getPackageManager();
							try{
					        	// Same install check as option 0, but the launch intent comes from
					        	// the package manager, so only the package name is fixed here.
					        	pm.getApplicationInfo("net.obdefen.myojiSengoku", 0);
								// 戦国ワールド起動
								Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiSengoku");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
								
							}catch(NameNotFoundException e){
								confirmMarketMyojiSengoku();
							}
						}else if(which == 2){
							// 弥生時代
							PackageManager pm = getPackageManager();
							try{
					        	// Same pattern as option 1, for a package under a different name
					        	// prefix.
					        	pm.getApplicationInfo("net.myojiyurai.myojiYayoi", 0);
								// 弥生ワールド起動
								Intent intent = pm.getLaunchIntentForPackage("net.myojiyurai.myojiYayoi");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
							}catch(NameNotFoundException e){
								confirmMarketMyojiYayoi();
							}
						}else if(which == 3) {
							// 御守を作る
							final String myojiKanji = data.get("myoji").toString();
							// Option 3 stays inside this app and passes the surname kanji to
							// MyojiOmamoriActivity.
							Intent intent = new Intent(ResidentListActivity.this, MyojiOmamoriActivity.class);
							intent.putExtra("myojiKanji", myojiKanji);
							startActivity(intent);
						}else if(which == 4) {
							// 有名人
							PackageManager pm = getPackageManager();
							try{
					        	// Options 4 to 8 name an explicit entry activity in the other
					        	// package instead of asking for its launch intent, so that class
					        	// must exist in the installed package.
					        	pm.getApplicationInfo("net.obdefen.myojiCelebrity", 0);
					        	
					        	Intent intent = new Intent();
								intent.setClassName("net.obdefen.myojiCelebrity", "net.obdefen.myojiCelebrity.TopActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
							}catch(NameNotFoundException e){
								// 有名人画面ダウンロード
								confirmMarketMyojiCelebrity();
							}
						}else if(which == 5) {
							// 家系図
							PackageManager pm = getPackageManager();
							try{
					        	// Same install check and explicit TopActivity launch as option 4,
					        	// for the family tree package.
					        	pm.getApplicationInfo("net.obdefen.myojiFamilyTree", 0);
					        	
					        	Intent intent = new Intent();
								intent.setClassName("net.obdefen.myojiFamilyTree", "net.obdefen.myojiFamilyTree.TopActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
							}catch(NameNotFoundException e){
								// 家系図画面ダウンロード
								confirmMarketMyojiFamilyTree();
							}
						}else if(which == 6) {
							// 座席診断
							PackageManager pm = getPackageManager();
							try{
					        	// Same pattern again, for the seat package.
					        	pm.getApplicationInfo("net.obdefen.myojiSeat", 0);
					        	
					        	Intent intent = new Intent();
								intent.setClassName("net.obdefen.myojiSeat", "net.obdefen.myojiSeat.TopActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
							}catch(NameNotFoundException e){
								// 座席画面ダウンロード
								confirmMarketMyojiSeat();
							}
						}else if(which == 7) {
							// 家との相性
							PackageManager pm = getPackageManager();
							try{
					        	// Same pattern again, for the chemistry package.
					        	pm.getApplicationInfo("net.obdefen.myojiChemistry", 0);
					        	
					        	Intent intent = new Intent();
								intent.setClassName("net.obdefen.myojiChemistry", "net.obdefen.myojiChemistry.TopActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
							}catch(NameNotFoundException e){
								// 相性画面ダウンロード
								confirmMarketMyojiChemistry();
							}
						}else if(which == 8) {
							// 家の運勢
							PackageManager pm = getPackageManager();
							try{
					        	pm.getApplicationInfo("net.obdefen.myojiOmikuji", 0);
					        	
					        	Intent intent = new Intent();
								// Unlike options 4 to 7, the entry class here is
								// MyojiOmikujiActivity rather than TopActivity.
								intent.setClassName("net.obdefen.myojiOmikuji", "net.obdefen.myojiOmikuji.MyojiOmikujiActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
							}catch(NameNotFoundException e){
								// おみくじ画面ダウンロード
								confirmMarketMyojiOmikuji();
							}
						}else if(which == 9) {
							// 家の構成
			            	// コンテキストの設定 テーマも設定
			            	final List family = myojiWorldUserData.getResident(data.get("myoji").toString());
			            	// Option 9 reads the history rows for this one surname through
			            	// getResident(String). It shows them in a plain themed Dialog that
			            	// uses the dia_history_dialog layout.
			            	final Dialog residentDialog = new Dialog(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
			            	// ダイアログレイアウトの読み込み
			            	residentDialog.setContentView(R.layout.dia_history_dialog);
			            	
			            	residentDialog.setTitle(data.get("myoji").toString() + "家の構成");
			            	
			            	ListView listView = (ListView)residentDialog.findViewById(R.id.listView);
							
							final LayoutInflater inflater = (LayoutInflater)ResidentListActivity.this.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
							// Unpaged adapter over family: every row is shown, and position is the
							// list index.
							listView.setAdapter(new BaseAdapter(){
								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									View view = inflater.inflate(R.layout.village_history_list, null);
									TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
									
									TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
									
									Map data = (Map)family.get(position);
									
									// comming_kind is compared with equals against String
									// literals, so these branches match only when the stored value
									// is a String. Kinds 1 to 7 map to fixed arrival reasons.
									if(data.get("comming_kind").equals("1")){
										nameTextView.setText(data.get("population").toString() + "人：ゲームスタート");
										
									}else if(data.get("comming_kind").equals("2")){
										nameTextView.setText(data.get("population").toString() + "人：結婚");
										
									}else if(data.get("comming_kind").equals("3")){
										nameTextView.setText(data.get("population").toString() + "人：こども");
										
									}else if(data.get("comming_kind").equals("4")){
										nameTextView.setText(data.get("population").toString() + "人：隣村から");
										
									}else if(data.get("comming_kind").equals("5")){
										nameTextView.setText(data.get("population").toString() + "人：戦いで仲間に");
										
									}else if(data.get("comming_kind").equals("6")){
										nameTextView.setText(data.get("population").toString() + "人：反乱");
										
									}else if(data.get("comming_kind").equals("7")){
										nameTextView.setText(data.get("population").toString() + "人：戦いに敗れる");
										
									}else{
										// それ以外はカントリーID + 100
										int c_id = Integer.parseInt(data.get("comming_kind").toString()) - 100;
										Map country = myojiWorldData.getCountry(c_id);
										nameTextView.setText(data.get("population").toString() + "人：" + country.get("country_name").toString() + "から");
									}
									
									// Formats year/month/day hour:minute in the default locale and
									// time zone.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
									// The date is parsed as a double and then truncated to long
									// milliseconds, so both "1500" and "1500.7" give 1500 ms. A
									// value of 0 means no date and is shown as a dash.
									long mills = (long)Double.parseDouble(data.get("comming_date").toString());
									Date timeDate = new Date(mills);
									if(mills == 0){
										descriptionTextView.setText("日付:―");
									}else{
										descriptionTextView.setText("日付:" + sdf.format(timeDate));
									}
									
									return view;
								}
								@Override
								public Object getItem(int position) {
									return family.get(position);
								}
								@Override
								public int getCount() {
									return family.size();
								}
								@Override
								public long getItemId(int position) {
									return position;
								}
							});
							
							residentDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
								public void onClick(View view) {
									
									// After dismissing, the handler clears isEvent, a flag
									// inherited from TemplateGameMainActivity.
									residentDialog.dismiss();
									
									// ダイアログ表示フラグを解除
									isEvent = false;
								}
							});
							residentDialog.show();
						}
					}
				}).setCancelable(true);
				// AlertDialogの生成ステート3：ダイアログ表示
				AlertDialog alertDialog = dialogChoice.create();
				alertDialog.show();
			}
	    });
		
	    // The title always starts at page 1; the paging listeners later rewrite it with the same
	    // text pattern.
	    page = 1;
		// タイトル表示
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText("村人一覧(P." + page + ") ※家をタップしてみて");
		
		// Total population comes from getPopulation, while the household count is itemList.size(),
		// so the two numbers differ: for example, 3 households with 12 people.
		int residentCount = myojiWorldUserData.getPopulation();
		TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
		populationTextView.setText("人口:" + residentCount + "人 家の種類:" + itemList.size());
		
		// 次へ
		nextButton.setOnClickListener(nextListener);
		
		Button previousButton = (Button)findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousListener);
		
		ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
		// The menu listeners are not declared in this class; they come from
		// TemplateGameMainActivity, which this activity extends.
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
		
	}
	/**
	 * Both lifecycle overrides only delegate to the superclass.
	 */
	public void onStart(){
		super.onStart();
	}
	public void onStop(){
		super.onStop();
	}
	
	/**
	 * 次へボタン
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Button nextButton = (Button)findViewById(R.id.nextButton);
        	Button previousButton = (Button)findViewById(R.id.previousButton);
        	
    		// With 250 households, the first click makes page 2 and Next stays on because 250 >
    		// 200. The second click makes page 3, and 250 <= 300 disables Next.
    		page++;
    		//最後まで行ったら[>]を無効に
    		if(itemList.size() <= (page * 100)){
    			nextButton.setEnabled(false);
    		}
    		
    		// 2ページ以上にいったらとりあえず前ページへ戻れる
    		previousButton.setEnabled(true);
    		
    		// notifyDataSetChanged makes the list call getCount and getView again, and both read
    		// the new page value.
    		ListView listView = (ListView)findViewById(R.id.listView);
    		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
    		listView.scrollTo(0, 0);
    		
    		// タイトル表示
    		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
    		// Same title pattern as in onCreate, now with the new page number.
    		titleTextView.setText("村人一覧(P." + page + ") ※家をタップしてみて");

        }
	};
	
	/**
	 * 前へボタン
	 */
	View.OnClickListener previousListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Button nextButton = (Button)findViewById(R.id.nextButton);
        	Button previousButton = (Button)findViewById(R.id.previousButton);
        	
    		// Guard so that page never drops below 1, even if this listener runs on the first
    		// page.
    		if(page == 1){
    			return;
    		}
    		page--;
    		// 1ページ目になったとき
    		if(page == 1){
    			previousButton.setEnabled(false);
    		}
    		// Going back always leaves at least one later page, so Next is turned on again.
    		nextButton.setEnabled(true);
    		
    		ListView listView = (ListView)findViewById(R.id.listView);
    		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
    		listView.scrollTo(0, 0);
    		
    		// タイトル表示
    		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
    		// Title text matches the one built in onCreate and nextListener.
    		titleTextView.setText("村人一覧(P." + page + ") ※家をタップしてみて");

        }
	};
	
    /**
     * 由来世界ダウンロード確認
     */
    private void confirmMarketMyojiAndroid(){
        // Each confirm method builds the same themed yes/no dialog from its own title and message
        // resources; only the package id in the store URI differs.
        Context contextThemeWrapper = new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme);
        
        // AlertDialogの生成ステート1：コンテキストを渡す
        AlertDialog.Builder dialogChoice = new AlertDialog.Builder(contextThemeWrapper);
        // AlertDialogの生成ステート2：ダイアログ設定
        dialogChoice.setTitle(R.string.myoji_android_not_installed);
        dialogChoice.setMessage(R.string.myoji_android_confirm_goto_market);
        dialogChoice.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// 由来世界ダウンロードへ
            	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(i);
            }
        });
        // A null listener means No just closes the dialog.
        dialogChoice.setNegativeButton(R.string.no, null);
        // AlertDialogの生成ステート3：ダイアログ表示
        AlertDialog alertDialog = dialogChoice.create();
        alertDialog.show();
    }
    /**
     * 戦国ワールドダウンロード確認
     */
    private void confirmMarketMyojiSengoku(){
        // Same dialog as confirmMarketMyojiAndroid, for the package that option 1 launches.
        Context contextThemeWrapper = new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme);
        
        // AlertDialogの生成ステート1：コンテキストを渡す
        AlertDialog.Builder dialogChoice = new AlertDialog.Builder(contextThemeWrapper);
        // AlertDialogの生成ステート2：ダイアログ設定
        dialogChoice.setTitle(R.string.myoji_sengoku_not_installed);
        dialogChoice.setMessage(R.string.myoji_sengoku_confirm_goto_market);
        dialogChoice.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// 戦国ワールドダウンロードへ
            	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSengoku");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(i);
            }
        });
        dialogChoice.setNegativeButton(R.string.no, null);
        // AlertDialogの生成ステート3：ダイアログ表示
        AlertDialog alertDialog = dialogChoice.create();
        alertDialog.show();
    }
    /**
     * 弥生ワールドダウンロード確認
     */
    private void confirmMarketMyojiYayoi(){
        // Same dialog, for the package that option 2 launches.
        Context contextThemeWrapper = new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme);
        
        // AlertDialogの生成ステート1：コンテキストを渡す
        AlertDialog.Builder dialogChoice = new AlertDialog.Builder(contextThemeWrapper);
        // AlertDialogの生成ステート2：ダイアログ設定
        dialogChoice.setTitle(R.string.myoji_yayoi_not_installed);
        dialogChoice.setMessage(R.string.myoji_yayoi_confirm_goto_market);
        dialogChoice.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// 弥生ワールドダウンロードへ
            	Uri uri = Uri.parse("market://details?id=net.myojiyurai.myojiYayoi");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(i);
            }
        });
        dialogChoice.setNegativeButton(R.string.no, null);
        // AlertDialogの生成ステート3：ダイアログ表示
        AlertDialog alertDialog = dialogChoice.create();
        alertDialog.show();
    }
    /**
     * おみくじダウンロード確認
     */
    private void confirmMarketMyojiOmikuji(){
        // Same dialog, for the package that option 8 launches.
        Context contextThemeWrapper = new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme);
        
        // AlertDialogの生成ステート1：コンテキストを渡す
        AlertDialog.Builder dialogChoice = new AlertDialog.Builder(contextThemeWrapper);
        // AlertDialogの生成ステート2：ダイアログ設定
        dialogChoice.setTitle(R.string.myoji_omikuji_not_installed);
        dialogChoice.setMessage(R.string.myoji_omikuji_confirm_goto_market);
        dialogChoice.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// おみくじワールドダウンロードへ
            	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiOmikuji");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(i);
            }
        });
        dialogChoice.setNegativeButton(R.string.no, null);
        // AlertDialogの生成ステート3：ダイアログ表示
        AlertDialog alertDialog = dialogChoice.create();
        alertDialog.show();
    }
    /**
     * 相性ダウンロード確認
     */
    private void confirmMarketMyojiChemistry(){
        // Same dialog, for the package that option 7 launches.
        Context contextThemeWrapper = new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme);
        
        // AlertDialogの生成ステート1：コンテキストを渡す
        AlertDialog.Builder dialogChoice = new AlertDialog.Builder(contextThemeWrapper);
        // AlertDialogの生成ステート2：ダイアログ設定
        dialogChoice.setTitle(R.string.myoji_chemistry_not_installed);
        dialogChoice.setMessage(R.string.myoji_chemistry_confirm_goto_market);
        dialogChoice.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// 相性ダウンロードへ
            	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiChemistry");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(i);
            }
        });
        dialogChoice.setNegativeButton(R.string.no, null);
        // AlertDialogの生成ステート3：ダイアログ表示
        AlertDialog alertDialog = dialogChoice.create();
        alertDialog.show();
    }
    /**
     * 座席ダウンロード確認
     */
    private void confirmMarketMyojiSeat(){
        // Same dialog, for the package that option 6 launches.
        Context contextThemeWrapper = new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme);
        
        // AlertDialogの生成ステート1：コンテキストを渡す
        AlertDialog.Builder dialogChoice = new AlertDialog.Builder(contextThemeWrapper);
        // AlertDialogの生成ステート2：ダイアログ設定
        dialogChoice.setTitle(R.string.myoji_seat_not_installed);
        dialogChoice.setMessage(R.string.myoji_seat_confirm_goto_market);
        dialogChoice.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// 座席ダウンロードへ
            	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSeat");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(i);
            }
        });
        dialogChoice.setNegativeButton(R.string.no, null);
        // AlertDialogの生成ステート3：ダイアログ表示
        AlertDialog alertDialog = dialogChoice.create();
        alertDialog.show();
    }
    /**
     * 家系図ダウンロード確認
     */
    private void confirmMarketMyojiFamilyTree(){
        // Same dialog, for the package that option 5 launches.
        Context contextThemeWrapper = new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme);
        
        // AlertDialogの生成ステート1：コンテキストを渡す
        AlertDialog.Builder dialogChoice = new AlertDialog.Builder(contextThemeWrapper);
        // AlertDialogの生成ステート2：ダイアログ設定
        dialogChoice.setTitle(R.string.myoji_family_tree_not_installed);
        dialogChoice.setMessage(R.string.myoji_family_tree_confirm_goto_market);
        dialogChoice.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// 家系図ダウンロードへ
            	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiFamilyTree");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(i);
            }
        });
        dialogChoice.setNegativeButton(R.string.no, null);
        // AlertDialogの生成ステート3：ダイアログ表示
        AlertDialog alertDialog = dialogChoice.create();
        alertDialog.show();
    }
    /**
     * 有名人ダウンロード確認
     */
    private void confirmMarketMyojiCelebrity(){
        // Same dialog, for the package that option 4 launches.
        Context contextThemeWrapper = new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme);
        
        // AlertDialogの生成ステート1：コンテキストを渡す
        AlertDialog.Builder dialogChoice = new AlertDialog.Builder(contextThemeWrapper);
        // AlertDialogの生成ステート2：ダイアログ設定
        dialogChoice.setTitle(R.string.myoji_celebrity_not_installed);
        dialogChoice.setMessage(R.string.myoji_celebrity_confirm_goto_market);
        dialogChoice.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// 有名人ダウンロードへ
            	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiCelebrity");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(i);
            }
        });
        dialogChoice.setNegativeButton(R.string.no, null);
        // AlertDialogの生成ステート3：ダイアログ表示
        AlertDialog alertDialog = dialogChoice.create();
        alertDialog.show();
    }
}
