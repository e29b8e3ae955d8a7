/*
 * Lists the families living in the village, other than the player's own, merged by family name
 * with their populations summed. Tapping a row asks for confirmation, then expel() looks for an
 * owned kind-6 item with effect "26". If such an item exists, expel() removes every resident of
 * that name, uses up the item and writes a history line. Otherwise it only reports that no item is
 * owned. In both cases the result dialog's OK reopens VillageActivity and finishes this screen.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 追放対象者の一覧画面(立ち退き通知を使って家族を一つ村から追い出す)
 */
public class ExpelResidentListActivity extends TemplateGameMainActivity {
	
	MyojiWorldUserData myojiWorldUserData;
	
	/** 追い出せる家族(自分の家族以外、名字ごと) */
	List<Map> itemList = new ArrayList<Map>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// レイアウト設定
		setContentView(R.layout.expel_resident_list);
		
		myojiWorldUserData = MyojiWorldUserData.getInstance(this,getResources().getAssets());
		
		// deleteMyoji removes every row of a name, so the player's own name is never offered and
		// the groups of one name are shown as one family.
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		String ownMyoji = settings.getString("myoji", "");
		// Keyed by name so that rows of the same family merge. itemList keeps the families in the
		// order their names first appear.
		Map<String, Map> families = new HashMap<String, Map>();
		for(Object o : myojiWorldUserData.getResident()){
			Map data = (Map)o;
			String myoji = data.get("myoji").toString();
			// Skips rows flagged own_flg "1" as well as any row whose name matches the saved
			// player name.
			if(data.get("own_flg").toString().equals("1") || myoji.equals(ownMyoji)){
				continue;
			}
			if(families.containsKey(myoji)){
				Map family = families.get(myoji);
				// Adds this row's population to the family total; for example, rows of 3 and 5
				// give 8. Both values must be Integer, or the cast fails.
				family.put("population", (Integer)family.get("population") + (Integer)data.get("population"));
			}else{
				// A copy is stored, so summing into it leaves the row returned by getResident
				// unchanged.
				Map family = new HashMap(data);
				families.put(myoji, family);
				itemList.add(family);
			}
		}
		
		/** 項目リスト */
		ListView listView = (ListView)findViewById(R.id.listView);
		final LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter(){
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// A new row is inflated on every call, and the recycled view passed in is ignored.
				view = layoutInflater.inflate(R.layout.resident_list_list, null);
				ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
				Map data = itemList.get(position);
				try{
					// Every family row shows the same fixed icon. A failure to load it leaves the
					// image empty.
					InputStream is = getResources().getAssets().open("item/5/90.png");
					imageView.setImageBitmap(BitmapFactory.decodeStream(is));
					is.close();
				}catch(Exception e){}
				((TextView)view.findViewById(R.id.nameTextView)).setText(data.get("myoji").toString() + "家");
				((TextView)view.findViewById(R.id.descriptionTextView)).setText(NumberFormat.getNumberInstance().format(Integer.parseInt(data.get("population").toString())) + "人");
				return view;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public Object getItem(int position) {
				return itemList.get(position);
			}
			@Override
			public int getCount() {
				return itemList.size();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Map data = itemList.get(position);
				final String myoji = data.get("myoji").toString();
				new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme))
					.setTitle(myoji + "家")
					.setMessage(myoji + "家" + data.get("population") + "人を村から追い出しますか？")
					.setNegativeButton("キャンセル", null)
					.setPositiveButton("追い出す", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Passes the summed population as text, for use only in the result
							// message.
							expel(myoji, data.get("population").toString());
						}
					})
					.show().setCanceledOnTouchOutside(false);
			}
		});
		
		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
	}
	
	public void onStart(){
		super.onStart();
	}
	public void onStop(){
		super.onStop();
	}
	
	/**
	 * 家族を追い出し、追放アイテム(効果26)を1つ使う
	 */
	void expel(String myoji, String population){
		// The first owned kind-6 item with effect "26" is used. Other kind-6 items are skipped.
		Map expelItem = null;
		for(Object o : myojiWorldUserData.getItemsByKind("6")){
			if(((Map)o).get("item_effect").toString().equals("26")){
				expelItem = (Map)o;
				break;
			}
		}
		String message;
		if(expelItem == null){
			message = "追い出すためのアイテムを持っていません";
		}else{
			// The family is removed before the item is used up, and the history line is written
			// last.
			myojiWorldUserData.deleteMyoji(myoji);
			myojiWorldUserData.useItem(expelItem);
			message = myoji + "家" + population + "人が村から出ていきました";
			myojiWorldUserData.insertVillageHistory(message, "41");
		}
		new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage(message)
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(ExpelResidentListActivity.this, VillageActivity.class));
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
	}
}
