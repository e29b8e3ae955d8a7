/*
 * Shows the neighbouring-prefecture map for one area and lets the player tap a prefecture to
 * select it. From there the player can start a paid election (attack) or negotiation (alliance)
 * against it. onCreate loads both databases and works out which prefectures border ones the player
 * holds and are still unclaimed. The view's touch handler enables the two action buttons only for
 * those prefectures. Drawing and touch share the same per-prefecture rows, whose coordinates are
 * scaled by display density. Both actions share a daily cap of three (a date and count kept in
 * preferences) and a diamond balance read and written through IneCrypt, then pass the prefecture
 * row to the next activity and finish this one.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;

/**
 * The inner view and the click listeners read the fields that onCreate fills, so all of them
 * depend on onCreate having run first.
 */
public class AroundPrefectureActivity extends TemplateGameMainActivity {
	AroundPrefectureView aroundPrefectureView;

	SQLiteDatabase myojiWorldDataDb;
	SQLiteDatabase myojiWorldUserDataDb;
	MyojiWorldData myojiWorldData;
	MyojiWorldUserData myojiWorldUserData;
	/**
	 * Rows for the current area only; each needs prefecture_id, prefecture_name, flag_x, flag_y
	 * and the top_left and bottom_right coordinates, and every one but the name is parsed with
	 * Integer.parseInt.
	 */
	List<Map> aroundPrefectureList;
	/**
	 * Ids that can be targeted; filled once in onCreate and not refreshed while this activity
	 * instance lives.
	 */
	List<Integer> attackPrefectures;
	/**
	 * Set by a tap on the map and stays 0 until the first hit; both action listeners look the
	 * prefecture up by this id.
	 */
	int selectedPrefectureId;
	// 選択中のエリア
	int area = 1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_prefecture);

		// The area comes from the "area" extra on a fresh start, and from the saved state when the
		// screen is recreated.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
	    	if (getIntent().getExtras() != null && getIntent().getExtras().get("area") != null) {
	    		area = getIntent().getExtras().getInt("area");
	    	}
	    } else {
	    	area = savedInstanceState.getInt("area");
	    }

		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();

		//user DBオープン
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

		// The view and the listeners reopen this same preference file; the keys used are
		// aroundDate, aroundCount, myoji and prefecture.
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		// 周辺国一覧
		aroundPrefectureList = myojiWorldData.getAroundPrefectures(area);

		// Number of controlled prefectures, shown in the title next to the family name.
		int aroundPrefectureCount = myojiWorldUserData.getUnderControllAroundPrefecture();

		// Dates are saved as yyyyMMdd strings, so matching today's formatted date against
		// aroundDate tells whether the saved count belongs to today.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
		// Defaults to 3 when no date is saved or the date is an earlier day; e.g. aroundDate equal
		// to today with aroundCount 2 gives 3 - 2 = 1 in the title.
		int aroundRemainCount = 3;
		if (settings.getString("aroundDate", "").length() != 0
					&& sdf1.format(new Date()).equals(settings.getString("aroundDate", ""))) {
			aroundRemainCount = 3 - settings.getInt("aroundCount", 0);
		}

		FontFitTextView titleTextView = (FontFitTextView) findViewById(R.id.titleTextView);
		titleTextView.setText(settings.getString("myoji", "") + "家 制圧数" + aroundPrefectureCount + " (本日あと" + aroundRemainCount + "回)");

		// The view fills the layout and draws flags on top of the area map that is set as the
		// layout background below.
		aroundPrefectureView = new AroundPrefectureView(this);

		LinearLayout aroundPrefectureLinearLayout = (LinearLayout)findViewById(R.id.linearLayout);
		aroundPrefectureLinearLayout.addView(aroundPrefectureView
				, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		// Areas 1 to 7 each have their own map image; any other value keeps the layout's own
		// background.
		if (area == 1) {
			aroundPrefectureLinearLayout.setBackgroundResource(R.drawable.around_prefecture_map1);
		} else if (area == 2) {
			aroundPrefectureLinearLayout.setBackgroundResource(R.drawable.around_prefecture_map2);
		} else if (area == 3) {
			aroundPrefectureLinearLayout.setBackgroundResource(R.drawable.around_prefecture_map3);
		} else if (area == 4) {
			aroundPrefectureLinearLayout.setBackgroundResource(R.drawable.around_prefecture_map4);
		} else if (area == 5) {
			aroundPrefectureLinearLayout.setBackgroundResource(R.drawable.around_prefecture_map5);
		} else if (area == 6) {
			aroundPrefectureLinearLayout.setBackgroundResource(R.drawable.around_prefecture_map6);
		} else if (area == 7) {
			aroundPrefectureLinearLayout.setBackgroundResource(R.drawable.around_prefecture_map7);
		}

		// 攻撃対象国
		attackPrefectures = new ArrayList<Integer>();
		// This call takes no area, so the scan covers every row it returns, while the list drawn
		// on the map is limited to the current area.
		List<Map> prefectures = myojiWorldData.getAroundPrefectures();
		for (int i = 0; i < prefectures.size(); i++) {
			Map prefecture = prefectures.get(i);
			Map aroundPrefecture = myojiWorldUserData.getAroundPrefecture(Integer.parseInt(prefecture.get("prefecture_id").toString()));
			// A prefecture counts as held when its user record has kind 2 or 3, or when its id
			// equals the home prefecture stored under "prefecture".
			if ((aroundPrefecture != null && aroundPrefecture.size() != 0
						&& aroundPrefecture.get("kind").toString().equals("2"))
					|| (aroundPrefecture != null && aroundPrefecture.size() != 0
							&& aroundPrefecture.get("kind").toString().equals("3"))
					|| Integer.parseInt(prefecture.get("prefecture_id").toString()) == Integer.parseInt(settings.getString("prefecture", "0"))) {
				// attack_prefecture_id is a comma-separated list of neighbour ids; an entry that
				// is not an integer makes onCreate throw.
				String[] attackPrefectureIds = prefecture.get("attack_prefecture_id").toString().split(",");
				for (int j = 0; j < attackPrefectureIds.length; j++) {
					int attackPrefectureId = Integer.parseInt(attackPrefectureIds[j]);
					Map attackAroundPrefecture = myojiWorldUserData.getAroundPrefecture(attackPrefectureId);
					// A neighbour qualifies only if it is not the home prefecture and has no user
					// record yet; a neighbour of two held prefectures is added twice, which the
					// contains() check on tap tolerates.
					if (attackPrefectureId != Integer.parseInt(settings.getString("prefecture", "0"))
						&& (attackAroundPrefecture == null || attackAroundPrefecture.size() == 0)) {
						attackPrefectures.add(attackPrefectureId);
					}
				}
			}
		}

		Button areaButton = (Button) findViewById(R.id.areaButton);
		areaButton.setOnClickListener(areaListener);

		Button allianceButton = (Button) findViewById(R.id.allianceButton);
		allianceButton.setOnClickListener(allianceListener);

		Button attackButton = (Button) findViewById(R.id.attackButton);
		attackButton.setOnClickListener(attackListener);

		ImageButton menuHomeImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
    	menuHomeImageButton.setOnClickListener(menuMainListener);
    	ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
    	menuVillageImageButton.setOnClickListener(menuVillageListener);
    	ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
    	menuRankingImageButton.setOnClickListener(menuRankingListener);
    	ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
    	menuChargeImageButton.setOnClickListener(menuChargeListener);
    	ImageButton menuUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
    	menuUseImageButton.setOnClickListener(menuHowToUseListener);
    	ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
    	menuBbsImageButton.setOnClickListener(menuBbsListener);

	}

	/**
	 * Draws the flags and turns taps into a selection; touch points are divided by density and
	 * flag positions multiplied by it, so coordinates in the data rows are density-independent.
	 */
	public class AroundPrefectureView extends View {
		private float pointx;
		private float pointy;
		private int width;
		private int height;
		private int adHeight;
		private SurfaceHolder holder = null;
		private Context context;
		/**
		 * Holds DisplayMetrics.density; e.g. on a density 2.0 screen a row with flag_x 100 is
		 * drawn at pixel 200.
		 */
		private float scaledDensity;
		Paint paint;

		public AroundPrefectureView (Context ctx) {
			super(ctx);
			context = ctx;
			setFocusable(true);
			requestFocus();
			setDrawingCacheEnabled(true);

			paint = new Paint();
			paint.setAntiAlias(true);

			WindowManager wm = (WindowManager) ctx.getSystemService(ctx.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			scaledDensity = metrics.density;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// A missing key or parse failure is caught and printed, which also skips the remaining
			// rows for this draw pass.
			try {
				//　マップ描画
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// One flag per prefecture, chosen by priority: selected (flag4), then home
				// (flag1), then user kind 2 (flag2), then kind 3 (flag3); a row matching none of
				// these gets no flag.
				for (Map aroundPrefecture : aroundPrefectureList) {
					int prefectureId = Integer.parseInt(aroundPrefecture.get("prefecture_id").toString());
					Map myojiAroundPrefecture = myojiWorldUserData.getAroundPrefecture(prefectureId);
					if (selectedPrefectureId == prefectureId) {
						int flagX = Integer.parseInt(aroundPrefecture.get("flag_x").toString());
						int flagY = Integer.parseInt(aroundPrefecture.get("flag_y").toString());
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flag4);
						canvas.drawBitmap(bitmap, flagX*scaledDensity, flagY*scaledDensity, paint);
					} else if (Integer.parseInt(aroundPrefecture.get("prefecture_id").toString()) == Integer.parseInt(settings.getString("prefecture", "0"))) {
						int flagX = Integer.parseInt(aroundPrefecture.get("flag_x").toString());
						int flagY = Integer.parseInt(aroundPrefecture.get("flag_y").toString());
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flag1);
						canvas.drawBitmap(bitmap, flagX*scaledDensity, flagY*scaledDensity, paint);
					} else if (myojiAroundPrefecture != null && myojiAroundPrefecture.size() != 0
								&& myojiAroundPrefecture.get("kind").toString().equals("2")) {
						int flagX = Integer.parseInt(aroundPrefecture.get("flag_x").toString());
						int flagY = Integer.parseInt(aroundPrefecture.get("flag_y").toString());
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flag2);
						canvas.drawBitmap(bitmap, flagX*scaledDensity, flagY*scaledDensity, paint);
					} else if (myojiAroundPrefecture != null && myojiAroundPrefecture.size() != 0
							&& myojiAroundPrefecture.get("kind").toString().equals("3")) {
						int flagX = Integer.parseInt(aroundPrefecture.get("flag_x").toString());
						int flagY = Integer.parseInt(aroundPrefecture.get("flag_y").toString());
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flag3);
						canvas.drawBitmap(bitmap, flagX*scaledDensity, flagY*scaledDensity, paint);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
	    public boolean onTouchEvent(MotionEvent event) {
	        // Only the finger lift selects; every event returns true so the view keeps receiving
	        // the gesture up to ACTION_UP.
	        if (event.getAction() == MotionEvent.ACTION_UP) {
	        	// Puts the touch into the same units as the stored rectangles; e.g. pixel 300 on a
	        	// density 2.0 screen is tested as 150.
	        	pointx = event.getX() / scaledDensity;
	        	pointy = event.getY() / scaledDensity;

	        	SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

	        	Map aroundPrefectureMap;
	        	// The first row whose rectangle contains the point wins, so overlaps resolve in
	        	// list order; a tap outside every rectangle leaves the selection, label and
	        	// buttons unchanged.
	        	for (int i = 0; i < aroundPrefectureList.size(); i++) {
	        		aroundPrefectureMap = aroundPrefectureList.get(i);
	        		if (isTapped(Integer.parseInt(aroundPrefectureMap.get("top_left_x").toString())
		        				, Integer.parseInt(aroundPrefectureMap.get("top_left_y").toString())
		        				, Integer.parseInt(aroundPrefectureMap.get("bottom_right_x").toString())
		        				, Integer.parseInt(aroundPrefectureMap.get("bottom_right_y").toString())
		        				, (int)pointx, (int)pointy)) {
	        			selectedPrefectureId = Integer.parseInt(aroundPrefectureMap.get("prefecture_id").toString());

	        			// 選択国表示
	        			TextView nameTextView = (TextView) AroundPrefectureActivity.this.findViewById(R.id.selectedVillageTextView);
					 	nameTextView.setText(aroundPrefectureMap.get("prefecture_name").toString());

					 	Button attackButton = (Button) AroundPrefectureActivity.this.findViewById(R.id.attackButton);
					 	Button allianceButton = (Button) AroundPrefectureActivity.this.findViewById(R.id.allianceButton);
					 	// Both actions are offered only for ids collected by onCreate's target
					 	// scan.
					 	if (attackPrefectures.contains(selectedPrefectureId)) {
					 		attackButton.setEnabled(true);
					 		allianceButton.setEnabled(true);
					 	} else {
					 		attackButton.setEnabled(false);
					 		allianceButton.setEnabled(false);
					 	}

					 	// Redraws so the selected flag moves to the newly chosen prefecture.
					 	invalidate();
					 	break;
		        	}
	        	}
	        }

	        return true;
	    }

		// 境界判定
		boolean isTapped(List<List<Integer>> points, int x, int y) {
			int crossCount = 0;
		    for (int i = 0; i < points.size(); i++) {
		    	List<Integer> currentPoint = points.get(i);
		    	List<Integer> nextPoint = points.get((i + 1) % points.size());

		        // Horizontal edges are skipped; their y difference would be zero in the division
		        // below.
		        if (nextPoint.get(1).intValue() == currentPoint.get(1).intValue()) {
		            continue;
		        }

		        // Solves the edge's line for x at height y, using integer division. For the square
		        // (0,0),(10,0),(10,10),(0,10) and the point (5,5), edge (10,0)-(10,10) gives (0*5
		        // - (0*10 - 10*10)) / 10 = 10. That is not left of 5, so it counts. Edge
		        // (0,10)-(0,0) gives 0 and is skipped. One crossing is odd, so the point is
		        // inside.
		        int crossX = (((nextPoint.get(0) - currentPoint.get(0)) * y) - ((currentPoint.get(1) * nextPoint.get(0)) - (currentPoint.get(0) * nextPoint.get(1))))
		        		/ (nextPoint.get(1) - currentPoint.get(1));
		        if (crossX < x) { //仮想座標よりも左側
		            continue;
		        }
		        // Vertical edges are checked on y and all others on the crossing x; both use a
		        // strict product below zero, so a ray passing exactly through an endpoint is not
		        // counted.
		        if (currentPoint.get(0).intValue() == nextPoint.get(0).intValue()) {
		            if ((y - currentPoint.get(1)) * (y - nextPoint.get(1)) < 0) {
		            	crossCount++;
		            }
		        } else {
		            if ((crossX - currentPoint.get(0)) * (crossX - nextPoint.get(0)) < 0) {
		            	crossCount++;
		            }
		        }
		    }
		    return crossCount % 2 == 1;
		}

		/**
		 * Axis-aligned box test with inclusive bounds, so a tap exactly on the border still
		 * selects; this is the overload onTouchEvent calls.
		 */
		boolean isTapped(int ltx, int lty, int rbx, int rby, int x, int y) {
	    	if ((x >= ltx && x <= rbx) && (y >= lty && y <= rby)) {
	    		return true;
	    	} else {
	    		return false;
	    	}
	    }
	}



	// エリア選択
	View.OnClickListener areaListener = new View.OnClickListener() {
		// Opens the area picker and finishes this screen instead of leaving it on the back stack.
		public void onClick(View v) {
			// エリア選択
			Intent intent = new Intent(AroundPrefectureActivity.this, AroundPrefectureSelectActivity.class);
			startActivity(intent);
			finish();
		}
	};

	// 攻撃
	View.OnClickListener attackListener = new View.OnClickListener() {
		public void onClick(View v) {
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");

			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			// The row is copied into a HashMap, which is Serializable, so it can go on the intent;
			// the inner OK handler reads this final copy.
			final HashMap aroundPrefecture = new HashMap(myojiWorldData.getAroundPrefecture(selectedPrefectureId));

			// 1日3回まで
			if (settings.getString("aroundDate", "").length() != 0
					&& sdf1.format(new Date()).equals(settings.getString("aroundDate", ""))
					&& settings.getInt("aroundCount", 0) == 3) {
					AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundPrefectureActivity.this, R.style.MyDialogTheme))
					.setTitle("制圧")
					.setMessage("選挙と交渉は1日3回までです")
					.setNeutralButton("OK", null)
					.show();
					alertDialog.setCanceledOnTouchOutside(false);
				return;
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundPrefectureActivity.this, R.style.MyDialogTheme))
						.setTitle(aroundPrefecture.get("prefecture_name").toString() + "知事選")
						.setMessage("選挙に出馬するには8,000ダイヤ必要です。よろしいですか？")
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("OK",   new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();


								// 8,000ダイヤ所持のチェック
								long inePoints = IneCrypt.getInePoints(AroundPrefectureActivity.this);
								if (inePoints < 8000) {
									AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundPrefectureActivity.this, R.style.MyDialogTheme))
									.setTitle("制圧")
									.setMessage("ダイヤが足りません。次回のためにダイヤチャージしますか？")
									.setNegativeButton("キャンセル", null)
									.setPositiveButton("ダイヤチャージする",   new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(AroundPrefectureActivity.this, ChargeActivity.class);
											startActivity(intent);
											finish();
										}
									})
									.show();
									alertDialog.setCanceledOnTouchOutside(false);
								} else {
									// The count restarts at 1 unless a nonzero count is saved for
									// today; e.g. 2 saved today becomes 3, which the limit check
									// then blocks, while 2 saved yesterday becomes 1.
									int aroundCount = 1;
									if (settings.getInt("aroundCount", 0) != 0
											&& settings.getString("aroundDate", "").length() != 0
											&& sdf1.format(new Date()).equals(settings.getString("aroundDate", ""))) {
										aroundCount = settings.getInt("aroundCount", 0) + 1;
									}
									editor.putString("aroundDate", sdf1.format(new Date()));
									editor.putInt("aroundCount", aroundCount);

									// 8,000ダイヤの支払い
									IneCrypt.setInePoints(AroundPrefectureActivity.this, inePoints - 8000);
									editor.commit();

									// Records the new balance and the -8000 change under entry
									// "30".
									pointRecordsInsert(inePoints - 8000, -8000, "30", 0);

									// ダイヤ使用履歴に記録
									myojiWorldUserData.insertDiaUseHistory("7", "選挙", "", "dia1.png", -8000, inePoints - 8000);


									// 選挙演説
									Intent intent = new Intent(AroundPrefectureActivity.this, AroundPrefectureBattleActivity.class);
									// The next screen gets the prefecture row under the extra
									// aroundPrefectureMap; finish below removes this screen from
									// the back stack.
									intent.putExtra("aroundPrefectureMap", aroundPrefecture);
									startActivity(intent);

									finish();
								}
							}
						})
						.show();
				alertDialog.setCanceledOnTouchOutside(false);

				return;
			}
		}
	};

	// 交渉
	View.OnClickListener allianceListener = new View.OnClickListener() {
		// Same flow as attack, but it costs 5,000 and opens the alliance screen. Both share
		// aroundDate and aroundCount, so three actions of either kind in a day use up the limit.
		public void onClick(View v) {
			final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");

			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			final HashMap aroundPrefecture = new HashMap(myojiWorldData.getAroundPrefecture(selectedPrefectureId));

			// 1日3回まで
			if (settings.getString("aroundDate", "").length() != 0
					&& sdf1.format(new Date()).equals(settings.getString("aroundDate", ""))
					&& settings.getInt("aroundCount", 0) == 3) {
					AlertDialog alertDailog = new AlertDialog.Builder(new ContextThemeWrapper(AroundPrefectureActivity.this, R.style.MyDialogTheme))
					.setTitle("制圧")
					.setMessage("選挙と交渉は1日3回までです")
					.setNeutralButton("OK", null)
					.show();
				alertDailog.setCanceledOnTouchOutside(false);
				return;
			} else {
				AlertDialog alertDailog = new AlertDialog.Builder(new ContextThemeWrapper(AroundPrefectureActivity.this, R.style.MyDialogTheme))
					.setTitle(aroundPrefecture.get("prefecture_name").toString() + "と交渉する")
					.setMessage("交渉の使者を送るには5,000ダイヤ必要です。よろしいですか？")
					.setNegativeButton("キャンセル", null)
					.setPositiveButton("OK",   new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();


							// 5,000ダイヤ所持のチェック
							long inePoints = IneCrypt.getInePoints(AroundPrefectureActivity.this);
							if (inePoints < 5000) {
								AlertDialog alertDailog = new AlertDialog.Builder(new ContextThemeWrapper(AroundPrefectureActivity.this, R.style.MyDialogTheme))
								.setTitle("制圧")
								.setMessage("ダイヤが足りません。次回のためにダイヤチャージしますか？")
								.setNegativeButton("キャンセル", null)
								.setPositiveButton("ダイヤチャージする",   new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(AroundPrefectureActivity.this, ChargeActivity.class);
										startActivity(intent);
										finish();
									}
								})
								.show();
								alertDailog.setCanceledOnTouchOutside(false);
							} else {
								int aroundCount = 1;
								// Same count rule as attack: 0 or an earlier date restarts at 1,
								// otherwise today's count goes up by one.
								if (settings.getInt("aroundCount", 0) != 0
										&& settings.getString("aroundDate", "").length() != 0
										&& sdf1.format(new Date()).equals(settings.getString("aroundDate", ""))) {
									aroundCount = settings.getInt("aroundCount", 0) + 1;
								}
								editor.putString("aroundDate", sdf1.format(new Date()));
								editor.putInt("aroundCount", aroundCount);

								// 5,000ダイヤの支払い
								IneCrypt.setInePoints(AroundPrefectureActivity.this, inePoints - 5000);
								editor.commit();

								// Records the new balance and the -5000 change under entry "31".
								pointRecordsInsert(inePoints - 5000, -5000, "31", 0);

								// ダイヤ使用履歴に記録
								myojiWorldUserData.insertDiaUseHistory("8", "交渉", "", "dia1.png", -5000, inePoints - 5000);

								// 交渉の書状を送る
								Intent intent = new Intent(AroundPrefectureActivity.this, AroundPrefectureAllianceActivity.class);
								// The row goes to the alliance screen under the same extra name
								// the attack path uses.
								intent.putExtra("aroundPrefectureMap", aroundPrefecture);
								startActivity(intent);

								finish();
							}
						}
					})
					.show();
		alertDailog.setCanceledOnTouchOutside(false);

		return;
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back in its saved-state branch, so a recreated screen keeps its area
		// instead of going back to the extra or the default of 1.
		outState.putInt("area", area);
	}

}
