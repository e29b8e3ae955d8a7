/*
 * Shows one region of the conquest map and lets the player pick a neighbouring country to attack
 * or negotiate with. onCreate reads the region number from saved state or the launching Intent,
 * loads that region's countries and the player's own country records, and builds attackCountries,
 * the ids for which the attack and negotiate buttons are enabled. The inner WorldView draws a flag
 * per country and turns a tap into a selection through a point-in-quadrilateral test. The next and
 * previous buttons change the same selectedCountryId field, so all three paths end by refreshing
 * the label, the two buttons and the map. The attack and negotiate buttons share one once-a-day
 * date in SharedPreferences, charge diamonds, then hand a copy of the country row to the next
 * screen; the region button restarts this activity with another region number.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

/**
 * 勢力拡大
 *
 */
public class WorldActivity extends TemplateGameMainActivity {
	/**
	 * The map view created in onCreate; the button listeners call invalidate on it so it redraws
	 * the flags after the selection changes.
	 */
	WorldView worldView;
	SQLiteDatabase myojiWorldDataDb;
    /**
     * Read-only game data; supplies the country rows for a region through getCountries(area), for
     * every region through getCountries(), and for one country by id.
     */
    MyojiWorldData myojiWorldData;
	SQLiteDatabase myojiWorldUserDataDb;
    /**
     * The player's own country records: getCountry yields a map whose "kind" value of "2" or "3"
     * marks a country drawn with its own flag and used as a source of attack targets, or a null or
     * empty map when the player has no record for that id.
     */
    MyojiWorldUserData myojiWorldUserData;
    /**
     * Rows for the countries of the current region, read by key (country_id, country_name, flag_x,
     * flag_y and the four corner coordinates); the next and previous buttons take the first and
     * last rows as the id range to cycle through.
     */
    List<Map> aroundCountryList;
    /**
     * Id of the selected country; it is 0 until the player taps or steps, and the next button
     * treats 0 as no selection.
     */
    int selectedCountryId;
    /**
     * Ids of countries with no player record that border a country of kind 2 or 3; it spans every
     * region, not just the shown one, and may hold an id more than once, which does not affect
     * contains.
     */
    List<Integer> attackCountries;
    /**
     * Region number chosen for this screen; it picks both the country rows and the map background,
     * and is the only value kept across recreation.
     */
    int area;
    
    /**
     * Draws on top of the region's map image, which is the parent layout's background, and maps
     * taps to countries; coordinates in the data are in dp and are scaled by the display density
     * in both directions.
     */
    public class WorldView extends View {
    	private float pointx;
        private float pointy;
        private SurfaceHolder holder = null;
        private Context context; 
        /**
         * Holds DisplayMetrics.density, the pixels-per-dp factor; e.g. 2.0 turns a flag at 100 dp
         * into 200 px and a tap at 200 px back into 100 dp.
         */
        private float scaledDensity;
        private int width;
        private int height;
        private int adHeight;
        Paint paint;

        public WorldView(Context context) {
            super(context);

            this.context = context;
            setFocusable(true);
            requestFocus();
            setDrawingCacheEnabled(true);

            paint = new Paint();
            paint.setAntiAlias(true);

            // The metrics are read once at construction, so the density stays fixed for the life
            // of the view.
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics); //widthをdp値にする
            scaledDensity = metrics.density;
    	}

        /**
         * Draws one flag per country of the region: flag4 for the selected country, otherwise
         * flag2 or flag3 for a country whose player record has kind "2" or "3". The selected test
         * comes first, so a selected country of kind 2 shows flag4; other countries get no flag.
         * The try sits outside the loop, so a row that fails to parse stops the drawing of the
         * remaining flags and the error is only printed.
         */
        protected void onDraw(Canvas canvas) {
        	try {
        		for (Map country: aroundCountryList) {
        			int countryId = Integer.parseInt(country.get("country_id").toString());
        			Map userCountry = myojiWorldUserData.getCountry(countryId);
        			if (selectedCountryId == countryId) {
        				int countryMapFlagX = Integer.parseInt(country.get("flag_x").toString());
        				int countryMapFlagY = Integer.parseInt(country.get("flag_y").toString());
        				// The flag position is the image's top-left corner, given in dp and scaled
        				// to pixels.
        				Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flag4);
        				canvas.drawBitmap(bgBitmap, countryMapFlagX * scaledDensity, countryMapFlagY * scaledDensity, paint);
        			} else if (userCountry != null && userCountry.size() != 0 && userCountry.get("kind").toString().equals("2")) {
        				int countryMapFlagX = Integer.parseInt(country.get("flag_x").toString());
        				int countryMapFlagY = Integer.parseInt(country.get("flag_y").toString());
        				Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flag2);
        				canvas.drawBitmap(bgBitmap, countryMapFlagX * scaledDensity, countryMapFlagY * scaledDensity, paint);
        			} else if (userCountry != null && userCountry.size() != 0 && userCountry.get("kind").toString().equals("3")) {
        				int countryMapFlagX = Integer.parseInt(country.get("flag_x").toString());
        				int countryMapFlagY = Integer.parseInt(country.get("flag_y").toString());
        				Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flag3);
        				canvas.drawBitmap(bgBitmap, countryMapFlagX * scaledDensity, countryMapFlagY * scaledDensity, paint);
        			}
        		}
        	} catch (Exception e) { e.printStackTrace(); }
        }

        /**
         * Acts only when the finger lifts: the tap point is turned into dp, tested against each
         * country's four-corner outline in list order, and the first country hit becomes the
         * selection. Returning true for every action, including ACTION_DOWN, keeps the view
         * receiving the rest of the gesture, which is needed for the ACTION_UP to arrive.
         */
        public boolean onTouchEvent(MotionEvent event) {
        	if (event.getAction() == MotionEvent.ACTION_UP) {
        		pointx = event.getX() / scaledDensity;
        		pointy = event.getY() / scaledDensity;

        		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        		for (int i = 0; i < aroundCountryList.size(); i++) {
        			Map country = aroundCountryList.get(i);
        			// Corners are joined in list order: top-left, top-right, bottom-right,
        			// bottom-left, then back to top-left.
        			List<List<Integer>> points = Arrays.asList(
        										Arrays.asList(Integer.parseInt(country.get("top_left_x").toString()), 
        																Integer.parseInt(country.get("top_left_y").toString())),
        										Arrays.asList(Integer.parseInt(country.get("top_right_x").toString()), 
        																Integer.parseInt(country.get("top_right_y").toString())),
        										Arrays.asList(Integer.parseInt(country.get("bottom_right_x").toString()), 
        																Integer.parseInt(country.get("bottom_right_y").toString())),
        										Arrays.asList(Integer.parseInt(country.get("bottom_left_x").toString()), 
        																Integer.parseInt(country.get("bottom_left_y").toString()))
        			            					);
        			// The point is truncated to whole dp, so a tap at 45.8 dp is tested as 45.
        			boolean isTapped = isTapped(points, (int)pointx, (int)pointy);
        			if (isTapped) {
        				selectedCountryId = Integer.parseInt(country.get("country_id").toString());
        				TextView selectedCountryTextView = (TextView)WorldActivity.this.findViewById(R.id.selectedCountryTextView);
        				selectedCountryTextView.setText(country.get("country_name").toString());

        				Button attackButton = (Button)WorldActivity.this.findViewById(R.id.attackButton);
        				Button allianceButton = (Button)WorldActivity.this.findViewById(R.id.allianceButton);
        				// Same rule as the next and previous buttons: both actions are offered
        				// only for a country in attackCountries.
        				if (attackCountries.contains(selectedCountryId)) {
        					attackButton.setEnabled(true);
        					allianceButton.setEnabled(true);
        				} else {
        					attackButton.setEnabled(false);
        					allianceButton.setEnabled(false);
        				}
        				invalidate();
        				// Stops at the first hit, so where outlines overlap the earlier row in
        				// aroundCountryList wins; a tap outside every outline leaves the selection
        				// unchanged.
        				break;
        			}
        		}

        		return true;
        	}

        	return true;
        }

        /**
         * Even-odd test: counts the polygon edges crossed by a horizontal ray from (x, y) to the
         * right and reports inside when the count is odd. With the square
         * (0,0),(10,0),(10,10),(0,10) and the point (5,5), the two horizontal edges are skipped,
         * the right edge crosses at x 10, which is at or past 5 with 5 strictly between its y ends
         * 0 and 10, so it counts; the left edge crosses at x 0, left of the point, so the count is
         * 1 and the result is true. For (15,5) no edge counts and the result is false.
         */
        boolean isTapped(List<List<Integer>> points, int x, int y) {
        	int wn = 0; // number of edges crossed to the right of the point
        	// loop through all edges of the polygon
        	for (int i = 0; i < points.size(); i++) { // edge from V[i] to V[i + 1]
        		List<Integer> a = points.get(i);
        		// The modulo joins the last corner back to the first, closing the outline.
        		List<Integer> b = points.get((i + 1) % points.size());
        		// A horizontal edge never meets the ray at a single point, and skipping it also
        		// keeps the division below from dividing by zero.
        		if (b.get(1).intValue() != a.get(1).intValue()) {
        			// The x where the edge's line meets row y, from the two-point line equation;
        			// integer division truncates, e.g. edge (0,0)-(10,20) at y 5 gives (10*5 - 0)
        			// / 20 = 2.
        			int crossX = ((b.get(0) - a.get(0)) * y - (a.get(1) * b.get(0) - a.get(0) * b.get(1))) / (b.get(1) - a.get(1));
        			if (crossX >= x) {
        				// The crossing must lie strictly inside the edge; a vertical edge always
        				// crosses at its own x, so its y span is checked instead of the x span. A
        				// crossing exactly at a corner is counted by neither edge meeting there.
        				if (a.get(0).intValue() == b.get(0).intValue() ? (y - a.get(1)) * (y - b.get(1)) < 0 : (crossX - a.get(0)) * (crossX - b.get(0)) < 0) {
        					wn ++;
        				}
        			}
        		}
        	}
        	// wn only grows from 0, so this is a plain odd test.
        	return wn % 2 == 1;
        }
    }
    /*********************************************************************
     * ライフサイクル系
     */

    /*
     * オンクリエイト
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which look up its views.
        setContentView(R.layout.world);

		// セーブデータを復元する場合
    	if (savedInstanceState != null && ! savedInstanceState.isEmpty()) {
    		// Saved state wins over the Intent extra, so a recreated screen keeps the region it
    		// was showing.
    		area = savedInstanceState.getInt("area");
    	}

		// 地域選択から選択した地域を受け取る
    	else if (getIntent().getExtras() != null && getIntent().getExtras().get("area") != null) {
    		// area is read from the extra only when there is no saved state. When no extra is
    		// passed, it stays 0, which loads getCountries(0) and sets no map background.
    		area = getIntent().getExtras().getInt("area");
    	}

        // Both data holders are fetched as shared instances; their readable database handles are
        // kept in fields.
        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        myojiWorldDataDb = myojiWorldData.getReadableDatabase();

        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
        myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        
        // Loaded before the view is created, because onDraw and onTouchEvent iterate over this
        // list.
        aroundCountryList = myojiWorldData.getCountries(area);

        // タイトルセット
        int controlledCountries = myojiWorldUserData.getUnderControllCountry(area);
        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
        // The title is the stored surname followed by 家 and the count of controlled countries in
        // this region; with no surname saved, only 家 and the count appear.
        titleTextView.setText(settings.getString("myoji", "") + "家 制圧数" + controlledCountries);

        // 世界地図
        worldView = new WorldView(this);
        // The map view goes into this layout, and the same layout takes the region's map as
        // background, so the flags are drawn over the map.
        LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout);
        ll.addView(worldView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Only areas 1 to 10 have a map image; any other value leaves the layout without a
        // background.
        if (area == 1) {
        	ll.setBackgroundResource(R.drawable.world_map1);
        } else if (area == 2) {
        	ll.setBackgroundResource(R.drawable.world_map2);
        } else if (area == 3) {
        	ll.setBackgroundResource(R.drawable.world_map3);
        } else if (area == 4) {
        	ll.setBackgroundResource(R.drawable.world_map4);
        } else if (area == 5) {
        	ll.setBackgroundResource(R.drawable.world_map5);
        } else if (area == 6) {
        	ll.setBackgroundResource(R.drawable.world_map6);
        } else if (area == 7) {
        	ll.setBackgroundResource(R.drawable.world_map7);
        } else if (area == 8) {
        	ll.setBackgroundResource(R.drawable.world_map8);
        } else if (area == 9) {
        	ll.setBackgroundResource(R.drawable.world_map9);
        } else if (area == 10) {
        	ll.setBackgroundResource(R.drawable.world_map10);
        }

        // Built from every country, not only this region: for each country whose player record has
        // kind "2" or "3", its comma-separated attack_country_id value is split, and each listed
        // id with no player record is added. E.g. a kind 2 country listing "5,6", where only 6 has
        // a record, adds 5.
        attackCountries = new ArrayList<Integer>();
        List<Map> countries = myojiWorldData.getCountries();
        for (int i = 0; i < countries.size(); i++) {
        	Map country = countries.get(i);
        	Map userCountry = myojiWorldUserData.getCountry(Integer.parseInt(country.get("country_id").toString()));
        	if (userCountry != null && userCountry.size() != 0 && 
        			(userCountry.get("kind").toString().equals("2") || userCountry.get("kind").toString().equals("3"))) {
        		String[] attackCountriesId = country.get("attack_country_id").toString().split(",");
        		for (int j = 0; j < attackCountriesId.length; j++) {
        			Map userAttackCountry = myojiWorldUserData.getCountry(Integer.parseInt(attackCountriesId[j]));
        			if (userAttackCountry == null || userAttackCountry.size() == 0) {
        				attackCountries.add(Integer.parseInt(attackCountriesId[j]));
        			}
        		}
        	}
        }

        // 攻撃可能な国がない場合は国ID 4を攻撃可能にする
        if (attackCountries.size() == 0) {
        	Map country = myojiWorldUserData.getCountry(4);
			// When nothing is attackable, id 4 becomes the single target, but only if the player
			// has no record for it; otherwise the list stays empty and no selection will enable
			// the two buttons.
			if (country == null || country.size() == 0) {
   				attackCountries.add(4);
			}
        }

        // 地域ボタン
        Button areaButton = (Button)findViewById(R.id.areaButton);
        // The listener fields are assigned by instance initialisers, which run before onCreate, so
        // they are non-null here.
        areaButton.setOnClickListener(areaListener);

        // 交渉ボタン
        Button allianceButton = (Button)findViewById(R.id.allianceButton);
        allianceButton.setOnClickListener(allianceListener);

        // 攻撃ボタン
        Button attackButton = (Button)findViewById(R.id.attackButton);
        attackButton.setOnClickListener(attackListener);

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

        // 次ボタン
    	Button nextButton = (Button)findViewById(R.id.nextButton);
    	nextButton.setOnClickListener(nextListener);

        // 前ボタン
    	Button previousButton = (Button)findViewById(R.id.previousButton);
    	previousButton.setOnClickListener(previousListener);
    }

	/*
	 * スタート
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/*
	 * ストップ 
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only area is stored; onCreate rebuilds attackCountries and selectedCountryId starts
		// again at 0.
		super.onSaveInstanceState(outState);
		outState.putInt("area", area);
	}

    /*********************************************************************
     * リスナー系
     */
	/*
	 * 次ボタン
	 */
    View.OnClickListener nextListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Cycles by id arithmetic between the ids of the first and last rows: from no
    		// selection (0) it goes to the first id, otherwise it adds one and wraps past the
    		// last. E.g. with first 12 and last 20: 0 becomes 12, 19 becomes 20, 20 becomes 12.
    		int firstCountryId = Integer.parseInt(aroundCountryList.get(0).get("country_id").toString());
    		int lastCountryId = Integer.parseInt(aroundCountryList.get(aroundCountryList.size() - 1).get("country_id").toString());
    		if (selectedCountryId == 0) {
    			selectedCountryId = firstCountryId;
    		} else {
    			if (selectedCountryId < lastCountryId) {
        			selectedCountryId ++;
        		} else {
        			selectedCountryId = firstCountryId;
        		}
    		}

    		// The name comes from the full data set by id, not from aroundCountryList.
    		Map selectedCountry = myojiWorldData.getCountry(selectedCountryId);
			TextView selectedCountryTextView = (TextView)findViewById(R.id.selectedCountryTextView);
			selectedCountryTextView.setText(selectedCountry.get("country_name").toString());

			Button attackButton = (Button)findViewById(R.id.attackButton);
			Button allianceButton = (Button)findViewById(R.id.allianceButton);
			if (attackCountries.contains(selectedCountryId)) {
				attackButton.setEnabled(true);
				allianceButton.setEnabled(true);
			} else {
				attackButton.setEnabled(false);
				allianceButton.setEnabled(false);
			}
			// The redraw moves flag4 to the new selection.
			worldView.invalidate();
    	}
    };

	/*
	 * 前ボタン
	 */
    View.OnClickListener previousListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		int firstCountryId = Integer.parseInt(aroundCountryList.get(0).get("country_id").toString());
    		int lastCountryId = Integer.parseInt(aroundCountryList.get(aroundCountryList.size() - 1).get("country_id").toString());
    		// Steps down one id and wraps to the last id when at or below the first; when the
    		// first id is above 0, no selection (0) also goes to the last. E.g. with first 12 and
    		// last 20: 13 becomes 12, 12 becomes 20, 0 becomes 20.
    		if (selectedCountryId > firstCountryId) {
    			selectedCountryId --;
    		} else {
    			selectedCountryId = lastCountryId;
    		}

    		Map selectedCountry = myojiWorldData.getCountry(selectedCountryId);
			TextView selectedCountryTextView = (TextView)findViewById(R.id.selectedCountryTextView);
			selectedCountryTextView.setText(selectedCountry.get("country_name").toString());

			Button attackButton = (Button)findViewById(R.id.attackButton);
			Button allianceButton = (Button)findViewById(R.id.allianceButton);
			if (attackCountries.contains(selectedCountryId)) {
				attackButton.setEnabled(true);
				allianceButton.setEnabled(true);
			} else {
				attackButton.setEnabled(false);
				allianceButton.setEnabled(false);
			}
			worldView.invalidate();
    	}
    };

	/*
	 * 攻撃ボタン
	 */
    View.OnClickListener attackListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// One action per calendar day: the stored yyyyMMdd date is shared with the negotiate
    		// button, so attacking or negotiating uses up both for that day; an empty stored date
    		// means none has been taken yet.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                if (settings.getString("aroundWorldDate", "").length() == 0 || ! sdf.format(new Date()).equals(settings.getString("aroundWorldDate", ""))) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(WorldActivity.this, R.style.MyDialogTheme));
			// Copied into a HashMap, which is Serializable, so it can be passed as an Intent extra
			// and is still available in the OK handler.
			final HashMap worldMap = new HashMap(myojiWorldData.getCountry(selectedCountryId));
			dialog.setTitle(worldMap.get("country_name").toString() + "を攻める");
			dialog.setMessage("戦いには10,000ダイヤ必要です。よろしいですか？")
				.setNegativeButton("キャンセル", null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
    		    		SharedPreferences.Editor editor = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).edit();
				    	// The balance is read only when OK is pressed, so it reflects any change
				    	// made while the dialog was open.
				    	long diaValue = IneCrypt.getInePoints(WorldActivity.this);
					
			    		// A balance below the 10,000 cost opens the charge offer instead; the date
			    		// is not written, so the day's action is still available.
			    		if (diaValue < 10000) {
					    	AlertDialog.Builder chargeDialog = new AlertDialog.Builder(new ContextThemeWrapper(WorldActivity.this, R.style.MyDialogTheme));
						chargeDialog.setTitle("世界制圧");
						chargeDialog.setMessage("ダイヤが足りません。次回のためにダイヤチャージしますか？")
							.setNegativeButton("キャンセル", null)
							.setPositiveButton("ダイヤチャージする", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(WorldActivity.this, ChargeActivity.class);
									startActivity(intent);
									finish();
								}
							})
							.show().setCanceledOnTouchOutside(false);
			    		} else {
			    			// The date is staged here and committed after the new balance is set;
			    			// e.g. 25,000 diamonds leave 15,000.
			    			editor.putString("aroundWorldDate", sdf.format(new Date()));

					    	long remainingPoint = diaValue - 10000;
					    	IneCrypt.setInePoints(WorldActivity.this, remainingPoint);
				    		editor.commit();

				    		// Records the spend with the new balance, the -10,000 change and code
				    		// "20"; the negotiate path uses "21" for the same call.
				    		pointRecordsInsert(remainingPoint, -10000L, "20", 0);
			
					    	myojiWorldUserData.insertDiaUseHistory(
			    					"9", 
			    					"他国攻撃", 
			    					"", 
			    					"dia1.png", 
			    					-10000L, 
			    					remainingPoint
    		    					);

		    		    	// finish removes this screen, so going back from the battle screen
		    		    	// does not return to it.
		    		    	Intent intent = new Intent(WorldActivity.this, WorldBattleActivity.class);
		    		    	intent.putExtra("worldMap", worldMap);
					    	startActivity(intent);
						finish();
					}
				}
			}).show().setCanceledOnTouchOutside(false);
                } else {
        				// Shown when an attack or negotiation was already made today.
        				new AlertDialog.Builder(new ContextThemeWrapper(WorldActivity.this, R.style.MyDialogTheme))
        				.setTitle("世界制圧")
        				.setMessage("戦いと交渉は1日1回までです")
        				.setNeutralButton("OK", null)
        				.show().setCanceledOnTouchOutside(false);
                }
    	}
    }; 

	/*
	 * 交渉ボタン
	 */
    View.OnClickListener allianceListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Mirrors the attack flow with a 6,000 cost, history code "10" and
    		// WorldAllianceActivity as the next screen, under the same shared daily date.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                if (settings.getString("aroundWorldDate", "").length() == 0 || ! sdf.format(new Date()).equals(settings.getString("aroundWorldDate", ""))) {
        			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(WorldActivity.this, R.style.MyDialogTheme));
        			final HashMap worldMap = new HashMap(myojiWorldData.getCountry(selectedCountryId));
        			dialog.setTitle(worldMap.get("country_name").toString() + "と交渉する");
        			dialog.setMessage("交渉の使者を送るには6,000ダイヤ必要です。よろしいですか？")
        				.setNegativeButton("キャンセル", null)
        				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        					@Override
        					public void onClick(DialogInterface dialog, int which) {
            		    		SharedPreferences.Editor editor = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).edit();
    				        	long diaValue = IneCrypt.getInePoints(WorldActivity.this);
    				    	
    				    		// E.g. 5,999 diamonds opens the charge offer, while 6,000 leaves 0
    				    		// and proceeds.
    				    		if (diaValue < 6000) {
    						    	AlertDialog.Builder chargeDialog = new AlertDialog.Builder(new ContextThemeWrapper(WorldActivity.this, R.style.MyDialogTheme));
    						    	chargeDialog.setTitle("世界制圧");
    						    	chargeDialog.setMessage("ダイヤが足りません。次回のためにダイヤチャージしますか？")
    						    		.setNegativeButton("キャンセル", null)
    						    		.setPositiveButton("ダイヤチャージする", new DialogInterface.OnClickListener() {
    						    			@Override
    						    			public void onClick(DialogInterface dialog, int which) {
    						    				Intent intent = new Intent(WorldActivity.this, ChargeActivity.class);
    						    				startActivity(intent);
												finish();
    						    			}
    						    		})
    						    		.show().setCanceledOnTouchOutside(false);
    				    		} else {
									editor.putString("aroundWorldDate", sdf.format(new Date()));

    						    	long remainingPoint = diaValue - 6000;
    						    	IneCrypt.setInePoints(WorldActivity.this, remainingPoint);
					        		editor.commit();

					        		pointRecordsInsert(remainingPoint, -6000L, "21", 0);

						    		myojiWorldUserData.insertDiaUseHistory(
								    		"10", 
							    			"他国交渉", 
						    				"", 
	    				    				"dia1.png", 
	    				    				-6000L, 
	    				    				remainingPoint
	    						    		);

						    		Intent intent = new Intent(WorldActivity.this, WorldAllianceActivity.class);
	    		    				intent.putExtra("worldMap", worldMap);
							    	startActivity(intent);
						    		finish();
    					}
    				}
    				}).show().setCanceledOnTouchOutside(false);
            } else {
				new AlertDialog.Builder(new ContextThemeWrapper(WorldActivity.this, R.style.MyDialogTheme))
				.setTitle("世界制圧")
				.setMessage("戦いと交渉は1日1回までです")
				.setNeutralButton("OK", null)
				.show().setCanceledOnTouchOutside(false);
            }
    	}
    }; 

	/*
	 * 地域
	 */
    View.OnClickListener areaListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Builds the region list: 東アジア is always offered, and each later region is appended
    		// when the controlled plus allied count of the region before it equals that region's
    		// fixed total; the chosen position plus one is then used as the region number.
    		List<String> titleArray = new ArrayList<String>();

    		titleArray.add("東アジア");
        	
    		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

    		int area1 = myojiWorldUserData.getUnderControllCountry(1);
    		area1 += myojiWorldUserData.getAllianceCountry(1);
    		// The sum must match exactly; e.g. 7 controlled and 4 allied in area 1 make 11 and add
    		// オセアニア.
    		if (area1 == 11) {
	    		titleArray.add("オセアニア");
    		}
    	
    		int area2 = myojiWorldUserData.getUnderControllCountry(2);
    		area2 += myojiWorldUserData.getAllianceCountry(2);
    		if (area2 == 8) {
    			titleArray.add("南アジア・中央アジア");
    		}
	
    		int area3 = myojiWorldUserData.getUnderControllCountry(3);
    		area3 += myojiWorldUserData.getAllianceCountry(3);
    		if (area3 == 9) {
    			titleArray.add("中東");
    		}
	
    		int area4 = myojiWorldUserData.getUnderControllCountry(4);
    		area4 += myojiWorldUserData.getAllianceCountry(4);
    		if (area4 == 10) {
    			titleArray.add("北アフリカ");
    		}
	
    		int area5 = myojiWorldUserData.getUnderControllCountry(5);
    		area5 += myojiWorldUserData.getAllianceCountry(5);
    		if (area5 == 10) {
    			titleArray.add("南アフリカ");
    		}
	
    		int area6 = myojiWorldUserData.getUnderControllCountry(6);
    		area6 += myojiWorldUserData.getAllianceCountry(6);
    		if (area6 == 11) {
    			titleArray.add("東ヨーロッパ");
    		}
	
    		int area7 = myojiWorldUserData.getUnderControllCountry(7);
    		area7 += myojiWorldUserData.getAllianceCountry(7);
    		if (area7 == 9) {
    			titleArray.add("西ヨーロッパ");
    		}
	
    		int area8 = myojiWorldUserData.getUnderControllCountry(8);
    		area8 += myojiWorldUserData.getAllianceCountry(8);
    		if (area8 == 12) {
    			titleArray.add("南米");
    		}
	
    		int area9 = myojiWorldUserData.getUnderControllCountry(9);
    		area9 += myojiWorldUserData.getAllianceCountry(9);
    		if (area9 == 6) {
    			titleArray.add("北中米");
    		}
	  
    		// Copies the names into an array for setItems; right after next(), nextIndex() - 1 is
    		// the index of the element just returned.
    		final CharSequence[] item = new CharSequence[titleArray.size()];
    		ListIterator iterator = titleArray.listIterator();
    		while (iterator.hasNext()) {
    			String st = (String)iterator.next();
    			item[iterator.nextIndex() - 1] = st;
    		}
	
    		AlertDialog.Builder builder = new AlertDialog.Builder(WorldActivity.this);
    		builder.setTitle("地域を選択")
    		.setItems(item, new android.content.DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,
    					int which) {
					// The first entry always reopens area 1 without any rank check.
					if (which == 0) {
				    	Intent intent = new Intent(WorldActivity.this, WorldActivity.class);
						intent.putExtra("area", 1);
						startActivity(intent);
						finish();
						return;
					}
					int officeRank = settings.getInt("officeRank", 0);
					Map officeRankData = myojiWorldUserData.getOfficeRankHistory(officeRank);
					long officeRankDate = Long.parseLong(officeRankData.get("office_rank_date").toString());
					// Days since the current office rank was recorded: milliseconds divided down
					// to whole days with truncation, so 3 days 20 hours counts as 3.
					int diff = (int) ((System.currentTimeMillis() - officeRankDate) / 24 / 60 / 60 / 1000);
					// Rank 19 may enter any listed region; otherwise, at rank 10 or above, the
					// last listed region stays locked until 7 days after the rank date. Ranks
					// below 10 and every other choice open directly.
					if (officeRank == 19) {
				    	Intent intent = new Intent(WorldActivity.this, WorldActivity.class);
				    	// Each choice starts a fresh WorldActivity with the new area and finishes
				    	// this one, so onCreate rebuilds everything for that region.
				    	intent.putExtra("area", which + 1);
						startActivity(intent);
						finish();
					} else if (diff < 7 && titleArray.size() - 1 == which && officeRank >= 10) {
		    			AlertDialog.Builder limitDialog = new AlertDialog.Builder(new ContextThemeWrapper(WorldActivity.this, R.style.MyDialogTheme));
		    			limitDialog.setTitle("世界制圧")
		    				.setMessage("まだ次の地域に行くことができません。戦いに向け、武器や防具を整えましょう。")
		    				.setNeutralButton("OK", null)
		    				.show().setCanceledOnTouchOutside(false);
					} else {
				    	Intent intent = new Intent(WorldActivity.this, WorldActivity.class);
				    	intent.putExtra("area", which + 1);
						startActivity(intent);
						finish();
					}
    			}
    		}).setCancelable(true);
        
    		// setCancelable(true) lets back close the list without changing region.
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    }; 
}
