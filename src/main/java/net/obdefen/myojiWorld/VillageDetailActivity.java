/*
 * Builds a text summary of the player's village from preferences, the user database and the game
 * data, and lists the village history below it. The summary joins office rank, population,
 * families, buildings, satisfaction, defense, diamonds, active items and the surname's national
 * rank into one string. The history is read once in onCreate and shown through a BaseAdapter. The
 * footer buttons reuse the shared listeners from TemplateGameMainActivity.
 */
package net.obdefen.myojiWorld;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

/**
 * 村の詳細画面(村の数字と村のあゆみ)
 */
public class VillageDetailActivity extends TemplateGameMainActivity {

	MyojiWorldData myojiWorldData;
	MyojiWorldUserData myojiWorldUserData;

	/**
	 * Read once in onCreate, so new history rows appear only when the screen is opened again.
	 */
	List historyList;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.village_detail);

		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());

		SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		String myoji = prefs.getString("myoji", "");
		// Uses the default locale, so in a locale that groups by thousands, 12345 shows as
		// "12,345".
		NumberFormat nf = NumberFormat.getNumberInstance();

		((TextView)findViewById(R.id.titleTextView)).setText(myoji + "村の詳細");

		//村の数字
		int officeRank = prefs.getInt("officeRank", 0);
		List residents = myojiWorldUserData.getResident();
		List bigFamilies = myojiWorldUserData.getResident2();
		StringBuilder detail = new StringBuilder();
		// Office rank 0 means none, and any other value is turned into a title by getByRank.
		detail.append("役職:" + (officeRank == 0 ? "なし" : myojiWorldData.getByRank(officeRank)) + "\n");
		detail.append("人口:" + nf.format(myojiWorldUserData.getPopulation()) + "人(最大" + nf.format(myojiWorldUserData.getMaxPopulation()) + "人)\n");
		detail.append("家族:" + residents.size() + "家族");
		// getResident2 is ordered by population, so its first row is the largest family.
		if(bigFamilies.size() > 0){
			Map family = (Map)bigFamilies.get(0);
			detail.append("(一番大きな家族:" + family.get("myoji") + "家" + family.get("population") + "人)");
		}
		detail.append("\n");
		detail.append("家:" + myojiWorldUserData.getHouse().size() + "軒 建物:" + myojiWorldUserData.getBuilding().size() + "軒\n");
		// Satisfaction is the sum of the values from buildings and from items.
		detail.append("満足度:" + (myojiWorldUserData.getSatisfactionBuildings() + myojiWorldUserData.getSatisfactionItem()) + "\n");
		// If the sum has a fraction, the int cast drops it, so 15.5 shows as 15%.
		detail.append("防御力:" + (int)(myojiWorldUserData.getFitEffectDefense() + myojiWorldUserData.getBuildingDefense()) + "%\n");
		detail.append("ダイヤ:" + nf.format(IneCrypt.getInePoints(this)) + "ダイヤ\n");
		detail.append("効果中のアイテム:" + myojiWorldUserData.getUsedItems().size() + "個\n");
		//全国の名字の順位と人数
		int rank = myojiWorldData.getMyojiByKanji(myoji);
		if(rank != 0){
			Map myojiMap = myojiWorldData.getMyoji(rank);
			// count is stored as text, so it is parsed before being formatted with grouping.
			detail.append("全国の" + myoji + "さん:約" + nf.format(Integer.parseInt(myojiMap.get("count").toString())) + "人(" + rank + "位)");
		}else{
			detail.append("全国の" + myoji + "さん:ランク外");
		}
		((TextView)findViewById(R.id.detailTextView)).setText(detail.toString());

		//村のあゆみ(新しい順)
		historyList = myojiWorldUserData.getVillageHistory();
		ListView listView = (ListView)findViewById(R.id.listView);
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				View view = convertView;
				if(view == null){
					// Reuses the recycled row and inflates only when there is none to reuse.
					view = layoutInflater.inflate(R.layout.village_history_list, null);
				}
				Map history = (Map)historyList.get(position);
				((TextView)view.findViewById(R.id.nameTextView)).setText(history.get("message").toString());
				((TextView)view.findViewById(R.id.descriptionTextView)).setText(
						new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(Long.parseLong(history.get("history_time").toString()))));
				return view;
			}

			@Override
			public Object getItem(int position) {
				return historyList.get(position);
			}

			@Override
			public int getCount() {
				return historyList.size();
			}

			@Override
			public long getItemId(int position) {
				// Rows have no ID of their own, so the position serves as the ID.
				return position;
			}
		});

		//レアアイテム一覧へ
		findViewById(R.id.rareItemButton).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// This screen is not finished, so Back from the rare item list returns here,
				// unlike the footer menu buttons.
				startActivity(new Intent(VillageDetailActivity.this, ItemRareActivity.class));
			}
		});

		//メニューボタンのリスナーを設定
		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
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
