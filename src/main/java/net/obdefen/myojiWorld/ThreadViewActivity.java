/*
 * Loads the list of villages from the server and shows it, and opens a village's detail when the
 * player taps it. getData runs the request on a background task, with a progress dialog shown
 * through showDialog(0). onPostExecute parses the JSON array into itemList, and the click listener
 * reads itemList to pass on the userId. Until a load succeeds, the list stays empty.
 */
package net.obdefen.myojiWorld;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cz.msebera.android.httpclient.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 掲示板(みんなの村作り): 村の一覧。村をタップするとその村の詳細へ
 */
public class ThreadViewActivity extends TemplateGameMainActivity {
	private ProgressDialog progressDialog;
	/**
	 * Starts empty and is replaced whole after a successful parse, and each row position matches
	 * its index here.
	 */
	List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thread_view);

		// 村の詳細へ
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ThreadViewActivity.this, ThreadViewDetailActivity.class);
				// onPostExecute stores userId from getInt, which boxes it as an Integer, so this
				// cast holds.
				intent.putExtra("userId", ((Integer)itemList.get(position).get("userId")).intValue());
				startActivity(intent);
			}
		});

		// メニュー
		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

		// 村一覧取得
		getData();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		//プログレスバーダイアログ
		if (id == 0) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return progressDialog;
		}
		return dialog;
	}

	private void getData() {
		new AsyncTask<Void, Void, Void>() {
			// Written on the background thread and read in onPostExecute, which AsyncTask runs
			// only after doInBackground returns.
			String result = "";

			@Override
			protected void onPreExecute() {
				showDialog(0);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// A GET with no parameters, so every player sees the same list.
				String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiWorldWeb/threadListJSON.htm?";
				try {
					NetworkUtil networkUtil = new NetworkUtil();
					networkUtil.doGetHttp(url, new ArrayList<NameValuePair>());
					result = networkUtil.getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result2) {
				// Dismissed before the result is checked, so the spinner also goes away when the
				// request fails.
				progressDialog.dismiss();
				// 取得できなければ空の一覧のまま
				if (result == null || result.length() == 0 || result.equals("fail")) {
					return;
				}
				try {
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					JSONArray array = new JSONArray(result);
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("userId", object.getInt("userId"));
						// For example, myojiKanji "田中" with nickname "たろう" gives the row label
						// "田中村 (たろうさん)".
						map.put("name", object.getString("myojiKanji") + "村 (" + object.getString("nickname") + "さん)");
						list.add(map);
					}
					// Assigned only after every element parses, so a JSONException leaves the
					// earlier list and adapter as they were.
					itemList = list;
					((ListView)findViewById(R.id.listView)).setAdapter(new SimpleAdapter(ThreadViewActivity.this, itemList,
							android.R.layout.simple_list_item_1, new String[] {"name"}, new int[] {android.R.id.text1}));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
