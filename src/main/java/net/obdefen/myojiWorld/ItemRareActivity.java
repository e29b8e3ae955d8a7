/*
 * Shows the player's rare items and rare buildings as a scrolling list, with each row giving the
 * name, a count, an equipped marker and an image loaded from the app assets. onCreate opens both
 * game data singletons, builds itemList from the rare items and then the rare buildings, and hands
 * it to an anonymous BaseAdapter that reads rows by position. Each row is a Map of
 * string-convertible values keyed by column names such as item_kind and item_name. The same screen
 * also connects the six shared menu buttons to the click listeners that TemplateGameMainActivity
 * supplies.
 */
package net.obdefen.myojiWorld;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class ItemRareActivity extends TemplateGameMainActivity {

	/**
	 * Rows the adapter shows, as raw Maps; its size is the list's row count and its order is the
	 * display order.
	 */
	List itemList;

	MyojiWorldData myojiWorldData;
	MyojiWorldUserData myojiWorldUserData;
	//DB
	SQLiteDatabase myojiWorldDataDb;
	SQLiteDatabase myojiWorldUserDataDb;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_rare);

		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();

		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

		itemList = myojiWorldUserData.getRareItems();
		// Buildings are appended onto the list returned by getRareItems, so that list must accept
		// addAll, and all items are listed before any building.
		itemList.addAll(myojiWorldUserData.getRareBuildings());

		//preferencesのエディタを取得
		SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		//リストに表示するデータを設定
		ListView listView = (ListView)findViewById(R.id.listView);
		//listview row layoutにアクセスするためにLayoutInflaterのオブジェクトをインスタンス化
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//アダプタを生成
		BaseAdapter listAdapter = new BaseAdapter(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				View view = convertView;
				if(view == null){
					//コンバートビューが無ければ、レイアウトファイルからの生成（inflate）
					view = layoutInflater.inflate(R.layout.item_list, null);
				}
				//対象行のレイアウトからビューを抽出
				ImageView itemImageView = (ImageView)view.findViewById(R.id.itemImageView);
				TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);

				//リストデータを抽出
				Map item = (Map)itemList.get(position);
				//タイトルを表示
				if(item.get("item_kind").toString().equals("5")){
					nameTextView.setText(item.get("item_name").toString());
				}
				else{
					nameTextView.setText(item.get("item_name").toString() + " x" + (NumberFormat.getNumberInstance()).format(Integer.parseInt(item.get("item_count").toString())));
				}
				//説明文を表示
				if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")|| item.get("item_kind").toString().equals("4")){
					if(item.get("item_fit").toString().equals("0")){
						descriptionTextView.setText(item.get("item_text").toString() + " (未装備)");
					}
					else{
						descriptionTextView.setText(item.get("item_text").toString() + " (装備中)");
					}
				}
				else{
					descriptionTextView.setText(item.get("item_text").toString());
				}

				//アイテムの画像を表示
				try{
					InputStream is;
					String tmpImagePath = "";

					// Kinds 2 and 3 share the item/2/ folder. An unlisted kind leaves the prefix
					// empty, so item_image is opened from the asset root. Any exception while
					// loading clears the image, and the row is still returned.
					if(item.get("item_kind").toString().equals("1")){ tmpImagePath = "item/1/"; }
					else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){ tmpImagePath = "item/2/"; }
					else if(item.get("item_kind").toString().equals("4")){ tmpImagePath = "item/4/"; }
					else if(item.get("item_kind").toString().equals("5")){ tmpImagePath = "item/5/"; }
					else if(item.get("item_kind").toString().equals("6")){ tmpImagePath = "item/6/"; }

					is = getResources().getAssets().open(tmpImagePath + item.get("item_image").toString());
					// decodeStream returns null for data it cannot decode, and passing null to the
					// ImageView leaves the row with no image.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> ref_image= new SoftReference<Bitmap>(bitmap);
					// The local bitmap variable still holds the image strongly, so get() returns
					// that same bitmap here.
					itemImageView.setImageBitmap(ref_image.get());
					is.close();
				}
				catch(Exception e){
					itemImageView.setImageBitmap(null);
				}
				return view;
			}

			@Override
			public Object getItem(int position) {
				return itemList.get(position);
			}

			@Override
			public int getCount() {
				return itemList.size();
			}

			@Override
			public long getItemId(int position) {
				// Ids are just positions, so they stay unique within the list but do not follow an
				// item if the list changes.
				return position;
			}
		};
		//アダプタを登録
		listView.setAdapter(listAdapter);
		//リストアイテムをクリックした時のリスナー
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			//Listviewの1つ1つがクリックされた時
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			}
		});
	        
        //メニューボタンのリスナーを設定
		ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
		// The menu listeners are not declared here and come from TemplateGameMainActivity.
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
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

}
