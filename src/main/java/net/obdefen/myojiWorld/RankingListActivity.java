/*
 * Shows a paged online ranking of player villages with three native ads mixed into the list.
 * onCreate wires the category tabs, paging buttons and menu, then starts getData and three ad
 * loads that run independently. getData fetches one page for the current kind and page in the
 * background, rebuilds the ListView adapter over itemList, and calls getOwnRanking, which appends
 * the player's own rank to the title. Tab listeners reset page to 1 and set kind before reloading.
 * The adapter, the item click listener and the ad callbacks share itemList, kind, page and adView1
 * to adView3.
 */
package net.obdefen.myojiWorld;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingListActivity extends TemplateGameMainActivity {
		
	MyojiWorldData myojiWorldData;
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldDataDb;
	SQLiteDatabase myojiWorldUserDataDb;
	private ProgressDialog progressDialog;
	/**
	 * Ranking category sent to the server and used to pick each row's description text; the tab
	 * listeners set it to 1 through 8, with 8 for the dig count tab and 7 for satisfaction.
	 */
	int kind = 1;
	/**
	 * One-based page number sent to the server; rank labels add (page - 1) * 100, and nextListener
	 * stops enabling next once page reaches 2.
	 */
	int page = 1;
	/**
	 * Rows of the latest loaded page, one map per JSON object; getData replaces it on every load,
	 * and the adapter and click listener read it through their position mapping.
	 */
	List itemList;
	/**
	 * Kept so each loader can destroy its previous ad when a new one arrives, and so onDestroy can
	 * release all three.
	 */
	com.google.android.gms.ads.nativead.NativeAd nativeAd1;
	com.google.android.gms.ads.nativead.NativeAd nativeAd2;
	com.google.android.gms.ads.nativead.NativeAd nativeAd3;
	/**
	 * Filled ad views for list slots 5, 31 and 52; until an ad arrives they stay null and getView
	 * returns an empty View there.
	 */
	View adView1;
	View adView2;
	View adView3;
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Opens both databases, wires every button, then calls getData before the ad loads start;
        // the list can therefore appear before any ad view exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranking_list);

        try {
        	// Loads the AsyncTask class on the main thread before any task is created; a missing
        	// class is ignored.
        	Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        
        }

        // DB用意
    	myojiWorldData = MyojiWorldData.getInstance(RankingListActivity.this, getResources().getAssets());
    	// Both databases are opened read-only here; myojiWorldData is later used by getView to
    	// turn an official rank number into text.
    	myojiWorldDataDb = myojiWorldData.getReadableDatabase();
    	myojiWorldUserData = MyojiWorldUserData.getInstance(RankingListActivity.this, getResources().getAssets());
    	myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();
    	

        // タブ
    	((Button)this.findViewById(R.id.tabPopulationButton)).setOnClickListener(tabPopulationListener);
    	((Button)this.findViewById(R.id.tabMyojiKindsButton)).setOnClickListener(tabMyojiKindsListener);
    	((Button)this.findViewById(R.id.tabOfficialRankButton)).setOnClickListener(tabOfficialRankListener);
    	((Button)this.findViewById(R.id.tabItemCountsButton)).setOnClickListener(tabItemCountsListener);
    	((Button)this.findViewById(R.id.tabPointsButton)).setOnClickListener(tabPointsListener);
    	((Button)this.findViewById(R.id.tabAroundVillagesButton)).setOnClickListener(tabAroundVillagesListener);
    	((Button)this.findViewById(R.id.tabDiaCountButton)).setOnClickListener(tabDiaCountListener);
    	((Button)this.findViewById(R.id.tabSatisfactionButton)).setOnClickListener(tabSatisfactionListener);
    	
        // 次へボタン
    	((Button)this.findViewById(R.id.nextButton)).setOnClickListener(nextListener);

        // 前へボタン
    	((Button)this.findViewById(R.id.previousButton)).setOnClickListener(previousListener);
    	

        // メニュー
    	((ImageButton)this.findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
    	((ImageButton)this.findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
    	((ImageButton)this.findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
    	((ImageButton)this.findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
    	((ImageButton)this.findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
    	((ImageButton)this.findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
    	// Opens the omamori screen; it needs no ranking state.
    	this.findViewById(R.id.omamoriButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RankingListActivity.this, MyojiOmamoriActivity.class);
				startActivity(intent);
			}
    	});

        // ランキング取得
    	getData();

		// First of three loaders that work the same way, differing only in ad unit and in which
		// nativeAd and adView field they fill; the second and third fill the ad slots further down
		// the list.
		AdLoader adLoader1 = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID_1")
				.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
					@Override
					public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd addedNativeAd) {
						try {
							// Releases the ad this loader delivered before, so only the newest one
							// is held per slot.
							if (nativeAd1 != null) {
								nativeAd1.destroy();
							}
							nativeAd1 = addedNativeAd;
							// Each ad gets its own inflated view, so the three slots never share a
							// view.
							NativeAdView adView = (NativeAdView)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
							displayNativeAd(addedNativeAd, adView);
							// Stored before the invalidate so that the redraw in getView finds the
							// view for slot 5.
							adView1 = adView;
							// 広告表示したら即リロード
							if (RankingListActivity.this.findViewById(R.id.listView) != null) {
								((ListView)RankingListActivity.this.findViewById(R.id.listView)).invalidateViews();
							}
						} catch (Exception ex) {
							// Any failure while filling the view is only logged; the slot keeps
							// its previous view or the empty placeholder.
							ex.printStackTrace();
						}
					}
				}).withAdListener(new AdListener() {
					// A failed load does nothing, so that slot keeps showing an empty View.
					@Override
					public void onAdFailedToLoad(LoadAdError errorCode) {
					}
				}).withNativeAdOptions(new NativeAdOptions.Builder()
						// Methods in the NativeAdOptions.Builder class can be
						// used here to specify individual options settings.
						.build()
				).build();
		adLoader1.loadAd(new AdRequest.Builder().build());
		
		// Same flow as the first loader, feeding adView2 for list position 31.
		AdLoader adLoader2 = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID_2")
				.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
					@Override
					public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd addedNativeAd) {
						try {
							if (nativeAd2 != null) {
								nativeAd2.destroy();
							}
							nativeAd2 = addedNativeAd;
							NativeAdView adView = (NativeAdView)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
							displayNativeAd(addedNativeAd, adView);
							adView2 = adView;
							// 広告表示したら即リロード
							if (RankingListActivity.this.findViewById(R.id.listView) != null) {
								((ListView)RankingListActivity.this.findViewById(R.id.listView)).invalidateViews();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}).withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError errorCode) {
					}
				}).withNativeAdOptions(new NativeAdOptions.Builder()
						// Methods in the NativeAdOptions.Builder class can be
						// used here to specify individual options settings.
						.build()
				).build();
		adLoader2.loadAd(new AdRequest.Builder().build());
		
		// Same flow as the first loader, feeding adView3 for list position 52.
		AdLoader adLoader3 = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID_3")
				.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
					@Override
					public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd addedNativeAd) {
						try {
							if (nativeAd3 != null) {
								nativeAd3.destroy();
							}
							nativeAd3 = addedNativeAd;
							NativeAdView adView = (NativeAdView)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
							displayNativeAd(addedNativeAd, adView);
							adView3 = adView;
							// 広告表示したら即リロード
							if (RankingListActivity.this.findViewById(R.id.listView) != null) {
								((ListView)RankingListActivity.this.findViewById(R.id.listView)).invalidateViews();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}).withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError errorCode) {
					}
				}).withNativeAdOptions(new NativeAdOptions.Builder()
						// Methods in the NativeAdOptions.Builder class can be
						// used here to specify individual options settings.
						.build()
				).build();
		adLoader3.loadAd(new AdRequest.Builder().build());
    }

    /** Called when the activity is starting. */
    @Override
    public void onStart() {
        super.onStart();

    }

    /** Called when the activity is stopped. */
    @Override
    public void onStop() {
        super.onStop();

    }
    
    /** Called when this activity is going to be destroyed. */
    @Override
    public void onDestroy() {
        super.onDestroy();
		// Each stored ad is destroyed if one ever loaded; the loaders can have delivered none.
		if (nativeAd1 != null) {
			nativeAd1.destroy();
		}
		if (nativeAd2 != null) {
			nativeAd2.destroy();
		}
		if (nativeAd3 != null) {
			nativeAd3.destroy();
		}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Only id 0 is handled; getData's onPreExecute shows it, and its onPostExecute dismisses
    	// the progressDialog field set here.
    	Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        case 0:
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            // A spinner with no progress figures, because the request reports no progress.
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return progressDialog;
        default:
        	break;
        }
        return dialog;
    }

    /**
     * Each tab listener follows the same four steps: set the title, set kind, reset page to 1 with
     * the paging buttons to match, then reload. The title is set before getData so that
     * getOwnRanking appends the rank to a fresh title.
     */
    View.OnClickListener tabPopulationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// 人口数でリストを取得
			// タイトル文言変更
			((TextView)RankingListActivity.this.findViewById(R.id.titleTextView)).setText("ランキング(村人数)");

			// 種別変更
			kind = 1;

			// ページ変更
			page = 1;
			Button nextButton = (Button)RankingListActivity.this.findViewById(R.id.nextButton);
			Button previousButton = (Button)RankingListActivity.this.findViewById(R.id.previousButton);
			// Switching tabs restarts at page 1, so previous is disabled and next enabled before the reload.
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			
			// データ取得
	    	getData();
			
		}
    	
    };
    
    /**
     * Kind 2 ranks by number of villager families.
     */
    View.OnClickListener tabMyojiKindsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// 村人種類数でリストを取得
			// タイトル文言変更
			((TextView)RankingListActivity.this.findViewById(R.id.titleTextView)).setText("ランキング(村人の家)");

			// 種別変更
			kind = 2;

			// ページ変更
			page = 1;
			Button nextButton = (Button)RankingListActivity.this.findViewById(R.id.nextButton);
			Button previousButton = (Button)RankingListActivity.this.findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// データ取得
	    	getData();
			
		}
    	
    };
    

    /**
     * Kind 3 rows show the official rank name looked up in the local data instead of a raw number.
     */
    View.OnClickListener tabOfficialRankListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// 官位でリストを取得
			// タイトル文言変更
			((TextView)RankingListActivity.this.findViewById(R.id.titleTextView)).setText("ランキング(官位)");

			// 種別変更
			kind = 3;

			// ページ変更
			page = 1;
			Button nextButton = (Button)RankingListActivity.this.findViewById(R.id.nextButton);
			Button previousButton = (Button)RankingListActivity.this.findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// データ取得
	    	getData();
			
		}
    	
    };
    

    /**
     * Kind 4 ranks by rare item count.
     */
    View.OnClickListener tabItemCountsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// 所持アイテム数でリストを取得
			// タイトル文言変更
			((TextView)RankingListActivity.this.findViewById(R.id.titleTextView)).setText("ランキング(レアアイテム)");

			// 種別変更
			kind = 4;

			// ページ変更
			page = 1;
			Button nextButton = (Button)RankingListActivity.this.findViewById(R.id.nextButton);
			Button previousButton = (Button)RankingListActivity.this.findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// データ取得
	    	getData();
			
		}
    	
    };
    

    /**
     * Kind 5 ranks by diamonds held (the points field).
     */
    View.OnClickListener tabPointsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// ダイヤ数でリストを取得
			// タイトル文言変更
			((TextView)RankingListActivity.this.findViewById(R.id.titleTextView)).setText("ランキング(ダイヤ)");

			// 種別変更
			kind = 5;

			// ページ変更
			page = 1;
			Button nextButton = (Button)RankingListActivity.this.findViewById(R.id.nextButton);
			Button previousButton = (Button)RankingListActivity.this.findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// データ取得
	    	getData();
			
		}
    	
    };

    /**
     * Kind 6 rows show conquered prefectures and countries, and also load a rendered map image
     * instead of the stored map.
     */
    View.OnClickListener tabAroundVillagesListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// 制圧数でリストを取得
			// タイトル文言変更
			((TextView)RankingListActivity.this.findViewById(R.id.titleTextView)).setText("ランキング(制圧数)");

			// 種別変更
			kind = 6;

			// ページ変更
			page = 1;
			Button nextButton = (Button)RankingListActivity.this.findViewById(R.id.nextButton);
			Button previousButton = (Button)RankingListActivity.this.findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// データ取得
	    	getData();
			
		}
    	
    };
    

    /**
     * The dig count tab uses kind 8, not 7; getView and the server both key on this number.
     */
    View.OnClickListener tabDiaCountListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// 採掘数でリストを取得
			// タイトル文言変更
			((TextView)RankingListActivity.this.findViewById(R.id.titleTextView)).setText("ランキング(採掘数)");

			// 種別変更
			kind = 8;

			// ページ変更
			page = 1;
			Button nextButton = (Button)RankingListActivity.this.findViewById(R.id.nextButton);
			Button previousButton = (Button)RankingListActivity.this.findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// データ取得
	    	getData();
			
		}
    	
    };
    
	/**
	 * Satisfaction uses kind 7, and its value is shown as a level and a percentage.
	 */
	View.OnClickListener tabSatisfactionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
						
			// 満足度でリストを取得
			// タイトル文言変更
			((TextView)RankingListActivity.this.findViewById(R.id.titleTextView)).setText("ランキング(満足度)");

			// 種別変更
			kind = 7;

			// ページ変更
			page = 1;
			Button nextButton = (Button)RankingListActivity.this.findViewById(R.id.nextButton);
			Button previousButton = (Button)RankingListActivity.this.findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// データ取得
	    	getData();
						
		}
			
	};

    View.OnClickListener nextListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Button nextButton = (Button)RankingListActivity.this.findViewById(R.id.nextButton);
			Button previousButton = (Button)RankingListActivity.this.findViewById(R.id.previousButton);
			
			// The page changes before getData reads it in the background, so the request carries
			// the new page.
			page++;
			
			// Reaching page 2 disables next, so at most two pages of 100 ranks can be browsed.
			if (page == 2) {
				nextButton.setEnabled(false);
			}
			previousButton.setEnabled(true);
			
			// データ取得
	    	getData();
	    	
	    	// 一番上にスクロール
	    	((ListView)RankingListActivity.this.findViewById(R.id.listView)).scrollTo(0, 0);
		}
    	
    };
    
    View.OnClickListener previousListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Button nextButton = (Button)RankingListActivity.this.findViewById(R.id.nextButton);
			Button previousButton = (Button)RankingListActivity.this.findViewById(R.id.previousButton);
			
			// Guards against a click at page 1 even though the button is normally disabled there.
			if (page == 1) {
				return;
			}
			page--;
			
			if (page == 1) {
				previousButton.setEnabled(false);
			}
			nextButton.setEnabled(true);
			
			// データ取得
	    	getData();
	    	
	    	// 一番上にスクロール
	    	((ListView)RankingListActivity.this.findViewById(R.id.listView)).scrollTo(0, 0);
		}
    	
    };

    
    
    /**
     * Runs the page request in the background, then on the UI thread dismisses the dialog, starts
     * the own-rank request and installs a new adapter. A failed request leaves result empty and
     * installs an adapter with no rows. Each call builds new adapter and click listener objects
     * over the fresh itemList.
     */
    private void getData() {
    	
    	// 通信＆表示部分
    	new AsyncTask<Void, Void, Void>() {
    		// Starts empty and is replaced only on an HTTP 200 response, so every failure path
    		// ends with an empty string.
    		String result = "";
    		
    		@Override
    		protected void onPreExecute() {
    			// Shows the dialog built by onCreateDialog for id 0, which the progressDialog
    			// field needs before onPostExecute dismisses it.
    			showDialog(0);
    			
    		}
    		
    		@Override
    		protected Void doInBackground(Void... params) {
    			// The base URL comes from string resources; kind and page are appended as an
    			// encoded query after the trailing question mark.
    			String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiWorldWeb/rankingListJSON.htm?";
    			try {
    				List<NameValuePair> params1 = new ArrayList<>();
    				params1.add(new BasicNameValuePair("kind",
    						Integer.toString(kind)));
    				params1.add(new BasicNameValuePair("page",
    						Integer.toString(page)));
    				// URLEncodedUtils joins the pairs with '&', for example kind=1&page=2.
    				String encodedParams = URLEncodedUtils.format(params1, "UTF-8");

    				// HttpGet
    				HttpGet req = new HttpGet(url + encodedParams);
					// Every page request carries this client name header.
					req.setHeader("ClientName", "myojiAndroid");
    				
    				HttpParams httpParams = new BasicHttpParams(); // httpパラメータ作成
	       			HttpConnectionParams.setConnectionTimeout(httpParams, 50000); // タイムアウト設定
	       			HttpConnectionParams.setSoTimeout(httpParams, 50000); // ソケットタイムアウト
	       				
    				HttpClient httpClient = new DefaultHttpClient(httpParams);
    			    HttpResponse response = httpClient.execute(req);
    			    int statusCode = response.getStatusLine().getStatusCode();
    			    // Only status 200 yields a body; other statuses throw so the same catch
    			    // handles them and result stays empty.
    			    if(statusCode == HttpStatus.SC_OK){
    			      // 取得したデータの処理
    					result = EntityUtils.toString(response.getEntity(), "UTF-8");
    			    } else {
    			    	// 通信エラー
    			    	throw new Exception("");
    			    }
    			} catch (Exception e) {
    				// Network and parsing errors are only logged; onPostExecute then sees an empty
    				// result.
    				e.printStackTrace();
    			}
    			return null;
    		}
    		
			@Override
			protected void onPostExecute(Void result2) {
				// Dismissed before parsing, so the dialog closes even if the JSON turns out to be
				// invalid.
				progressDialog.dismiss();
				List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

				try {

					// Started on every load, including paging and failed loads, so the title rank
					// is refreshed for the current kind.
					getOwnRanking();
					
					ListView listView = (ListView)findViewById(R.id.listView);
					final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					// An empty, null or "fail" body gives a zero-row adapter, which clears any
					// rows from the previous page.
					if (result == null || result.length() == 0 || result.equals("fail")) {
						itemList = new ArrayList();
						listView.setAdapter(new BaseAdapter() {
							@Override
							public Object getItem(int position) {
								return itemList.get(position);
							}
							
							@Override
							public long getItemId(int position) {
								return position;
							}
							
							@Override
							public int getCount() {
								return itemList.size();
							}
							
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View adapterView = layoutInflater.inflate(R.layout.ranking_list_list, null);
								return adapterView;
							}
						});
						return;
					}

					// A body that is not a JSON array, or an element without one of the keys
					// below, throws JSONException, which is logged; the previous adapter then
					// stays in place.
					JSONArray array = new JSONArray(result);
					
					for (int i = 0; i < array.length(); i++) {
						//listmap:取り出し
						Map<String, Object> map = new HashMap<String, Object>();
						// Every field is copied as a string; numeric fields are parsed back only
						// where getView needs numbers.
						map.put("userId", array.getJSONObject(i).getString("userId"));
						map.put("myojiKanji", array.getJSONObject(i).getString("myojiKanji"));
						map.put("nickname", array.getJSONObject(i).getString("nickname"));
						map.put("population", array.getJSONObject(i).getString("population"));
						map.put("myojiKinds", array.getJSONObject(i).getString("myojiKinds"));
						map.put("officialRank", array.getJSONObject(i).getString("officialRank"));
						map.put("itemCounts", array.getJSONObject(i).getString("itemCounts"));
						map.put("points", array.getJSONObject(i).getString("points"));
						map.put("prefectures", array.getJSONObject(i).getString("prefectures"));
						map.put("countries", array.getJSONObject(i).getString("countries"));
						map.put("satisfaction", array.getJSONObject(i).getString("satisfaction"));
						map.put("diaCount", array.getJSONObject(i).getString("diaCount"));
						map.put("introduction", array.getJSONObject(i).getString("introduction"));
						list.add(map);
					}
					
					// itemList is assigned before the adapter is set, because the adapter and
					// click listener read it and not the local list.
					itemList = list;
					listView.setAdapter(new BaseAdapter() {
						@Override
						public Object getItem(int position) {
							// List positions 5, 31 and 52 are ad slots; the other positions map
							// back to item indexes with the same three steps used in getView and
							// onItemClick.
							if (position == 5) {
								return adView1;
							}
							if (position == 31) {
								return adView1;
							}
							if (position == 52) {
								return adView1;
							}
							// For example, position 6 maps to item 5, position 32 maps through 31
							// to item 30, and position 53 maps through 52 and 51 to item 50.
							if (position > 5) {
								position -= 1;
							}
							if (position >= 31) {
								position -= 1;
							}
							if (position >= 51) {
								position -= 1;
							}
							return itemList.get(position);
						}
						
						@Override
						public long getItemId(int position) {
							return position;
						}
						
						@Override
						public int getCount() {
							// Adds one row per ad slot the list reaches: up to 5 items no ads, 6
							// to 30 items one, 31 to 50 two, more than 50 three. For example, 31
							// items give 33 rows, with ads at 5 and 31 and item 30 at position 32.
							if (itemList.size() <= 5) {
								return itemList.size();
							}
							if (itemList.size() <= 30) {
								return itemList.size() + 1;
							}
							if (itemList.size() <= 50) {
								return itemList.size() + 2;
							}
							return itemList.size() + 3;
						}
						
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							// Ad positions return the stored ad view, or a new empty View while no
							// ad has arrived; the ad views are added straight into the list
							// without convertView reuse.
							if (position == 5) {
								if (adView1 != null) {
									return adView1;
								}
								else {
									return new View(RankingListActivity.this);
								}
							}
							if (position == 31) {
								if (adView2 != null) {
									return adView2;
								}
								else {
									return new View(RankingListActivity.this);
								}
							}
							if (position == 52) {
								if (adView3 != null) {
									return adView3;
								}
								else {
									return new View(RankingListActivity.this);
								}
							}
							// Same mapping as getItem: the first decrement passes positions after
							// slot 5, and the later checks apply to the value already lowered.
							if (position > 5) {
								position -= 1;
							}
							if (position >= 31) {
								position -= 1;
							}
							if (position >= 51) {
								position -= 1;
							}
							// A fresh row is inflated for every call and convertView is not
							// reused.
							View adapterView = layoutInflater.inflate(R.layout.ranking_list_list, null);
							// 各種要素を取得
							TextView rankTextView = (TextView)adapterView.findViewById(R.id.rankTextView);
							TextView nameTextView = (TextView)adapterView.findViewById(R.id.nameTextView);
							TextView descriptionTextView = (TextView)adapterView.findViewById(R.id.descriptionTextView);
							UrlImageView imageView = (UrlImageView)adapterView.findViewById(R.id.imageView);
							// 表示内容設定
							Map itemMap = (Map) itemList.get(position);
							// Rank counts 100 per page: on page 2, item index 0 reads 101位.
							rankTextView.setText(Integer.toString(position + 1 + (page - 1) * 100) + "位");
							nameTextView.setText(itemMap.get("myojiKanji").toString() + "村 (" + itemMap.get("nickname").toString() + "さん)");
							if (kind == 1) {
								descriptionTextView.setText("村人数" + itemMap.get("population").toString() + "人");
							}
							else if (kind == 2) {
								descriptionTextView.setText("村人" + itemMap.get("myojiKinds").toString() + "家");
							}
							else if (kind == 3) {
								 
								// A rank of 0 shows なし; any other value is resolved to its name
								// through myojiWorldData.getByRank. A non-numeric value makes
								// parseInt throw here.
								String rankStr = itemMap.get("officialRank") != null && Integer.parseInt(itemMap.get("officialRank").toString()) != 0 ? myojiWorldData.getByRank(Integer.parseInt(itemMap.get("officialRank").toString())) : "なし";
								descriptionTextView.setText("官位 " + rankStr);
							}
							else if (kind == 4) {
								descriptionTextView.setText("レアアイテム" + itemMap.get("itemCounts").toString());
							}
							else if (kind == 5) {
								descriptionTextView.setText(itemMap.get("points").toString() + "ダイヤ");
							}
							else if (kind == 6) {
								descriptionTextView.setText("他国" + itemMap.get("countries").toString() + " 都道府県" + itemMap.get("prefectures").toString());
							}
							else if (kind == 7) {
								// The hundreds give the level and the remainder the percent: 345
								// reads level 3, 45%.
								int satisfactionInt = Integer.parseInt(itemMap.get("satisfaction").toString());
								descriptionTextView.setText("村人の満足度 レベル" + Integer.toString(satisfactionInt / 100) + " : " + Integer.toString(satisfactionInt % 100) + "%");
							}
							else if (kind == 8) {
								descriptionTextView.setText("これまでの採掘数" + itemMap.get("diaCount").toString() + " 個");
							}
							String imageUrl = "";
							// Kind 6 loads an image rendered by the server for the user, while
							// other kinds load the user's stored map JPEG.
							if (kind == 6) {
								imageUrl = "https://www2.village-maps.example/myojiWorldWeb/userAroundPrefectureList.htm?pageAction=onRenderImage&userId=" + itemMap.get("userId").toString();
							}
							else {
								imageUrl = "https://www2.village-maps.example/myojiWorldWeb/images/userMaps/" + itemMap.get("userId").toString() + ".jpg";
							}
							// Picasso loads the image asynchronously, scaled into an 80 by 80 box
							// that keeps the whole picture visible.
							Picasso.get().load(imageUrl).resize(80, 80).centerInside().into(imageView);
							return adapterView;
						}
					});
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
							// Taps on the three ad slots are ignored; other positions use the same
							// mapping as the adapter before indexing itemList.
							if (position == 5 || position == 31 || position == 52) {
								// 広告部分はクリック対応しない
								return;
							}
							if (position > 5) {
								position -= 1;
							}
							if (position >= 31) {
								position -= 1;
							}
							if (position >= 51) {
								position -= 1;
							}
							// The cast holds because getData puts only HashMap rows into itemList;
							// the whole row and the current kind go to the detail screen as
							// extras.
							HashMap rankingMap = (HashMap) itemList.get(position);
	                		Intent intent = new Intent(RankingListActivity.this, RankingListDetailActivity.class);
	                		intent.putExtra("rankingMap", rankingMap);
	                		intent.putExtra("kind", kind);
	                		startActivity(intent);
						}
						
					});

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    		
    	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests the player's rank for the current kind using the uuid stored in preferences, and on
     * success adds it to the title. Runs concurrently with getData's rendering and changes only
     * the title text.
     */
    private void getOwnRanking() {
    	
    	// 通信＆表示部分
    	new AsyncTask<Void, Void, Void>() {
			// The uuid is read from the app's private preferences; a missing entry sends an empty
			// uuid.
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			String result = "";
    		
    		@Override
    		protected void onPreExecute() {
    			
    		}
    		
    		@Override
    		protected Void doInBackground(Void... params) {
    			String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiWorldWeb/ownRankingJSON.htm?";
    			try {
    				List<NameValuePair> params1 = new ArrayList<>();
    				// Unlike getData, no page is sent, because the rank covers the whole ranking.
    				params1.add(new BasicNameValuePair("uuid",
    						settings.getString(getText(R.string.uuid).toString(), "")));
    				params1.add(new BasicNameValuePair("kind",
    						Integer.toString(kind)));

    				NetworkUtil networkUtil = new NetworkUtil();
    				// NetworkUtil does the GET and holds the body; any exception leaves result
    				// empty.
    				networkUtil.doGetHttp(url, params1);
    				result = networkUtil.getData();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			return null;
    		}
    		
			@Override
			protected void onPostExecute(Void result2) {
				List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

				try {
					
					// An empty, null or "fail" body leaves the title unchanged.
					if (result == null || result.length() == 0 || result.equals("fail")) {
						return;
					}

					JSONObject object = new JSONObject(result);
					
					// 順位取得
					int rank = object.getInt("rank");
					TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
					String titleStr = titleTextView.getText().toString();
					// Appends only if the title has no rank suffix yet. The official rank title
					// already ends in 位), so the endsWith check lets it through once: "ランキング(官位)"
					// becomes "ランキング(官位) (12位)". Paging does not reset the title, and this check
					// keeps the suffix from being added twice. A rank of 0 adds nothing.
					if (rank != 0 && (!titleStr.contains("位)") || titleStr.endsWith("官位)"))) {
						titleStr += " (" + rank + "位)";
						titleTextView.setText(titleStr);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    		
    	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * Binds one loaded ad to its inflated layout: media view, headline, body and call-to-action
	 * button are each registered with the NativeAdView.
	 */
	private void displayNativeAd(
			com.google.android.gms.ads.nativead.NativeAd nativeAd,
			NativeAdView adView) {
		// Set the media view.
		adView.setMediaView((MediaView) adView.findViewById(R.id.mediaView));

		// Set other ad assets.
		TextView textView = (TextView)adView.findViewById(R.id.headlineTextView);
		// Each text view is filled and then registered, so the ads SDK knows which view shows
		// which asset.
		textView.setText(nativeAd.getHeadline());
		adView.setHeadlineView(textView);
		textView = (TextView)adView.findViewById(R.id.bodyTextView);
		textView.setText(nativeAd.getBody());
		adView.setBodyView(textView);
		Button button = (Button)adView.findViewById(R.id.button);
		button.setText(nativeAd.getCallToAction());
		// setNativeAd comes last, after all asset views are registered.
		adView.setCallToActionView(button);

		// This method tells the Google Mobile Ads SDK that you have finished populating your
		// native ad view with this native ad.
		adView.setNativeAd(nativeAd);
	}
}
