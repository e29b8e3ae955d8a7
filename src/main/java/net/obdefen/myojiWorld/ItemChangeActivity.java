/*
 * Shows the player's diamond balance and the items that can be exchanged, and lets the player sell
 * those items for diamonds. onCreate reads where the main menu button should return to, opens both
 * databases, and loads itemList from getChangeItems into a ListView through an anonymous
 * BaseAdapter. Tapping a row chooses a price from the item id. Each confirmed sale stores the new
 * balance through IneCrypt, deletes or changes the item row, records a history entry, reloads
 * itemList and refreshes the list and balance. The adapter and the click handlers share the
 * itemList field, so reassigning it before notifyDataSetChanged is what makes the list show the
 * reloaded data.
 */
package net.obdefen.myojiWorld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

/**
 * Inherits the other menu listeners wired at the end of onCreate from TemplateGameMainActivity.
 */
public class ItemChangeActivity extends TemplateGameMainActivity {
	// DB
	MyojiWorldData myojiWorldData;
	SQLiteDatabase myojiWorldDataDb;
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldUserDataDb;
	
	// item
	List itemList;

	// menu
	String goTo = "";
	/**
	 * Goes to MineActivity when goTo is "mine" and to VillageActivity otherwise, then finishes
	 * this activity. goTo starts as "" and may become null after restore, so a missing value leads
	 * to the village; the null check keeps equals from being called on null.
	 */
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			if (goTo != null && goTo.equals("mine")) {
				intent = new Intent(ItemChangeActivity.this, MineActivity.class);
				startActivity(intent);
				ItemChangeActivity.this.finish();
			} else {
				intent = new Intent(ItemChangeActivity.this, VillageActivity.class);
				startActivity(intent);
				ItemChangeActivity.this.finish();
			}
		}
	};

	/**
	 * setContentView must run first, because every findViewById below looks inside the item_change
	 * layout.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_change);
		
		final Activity thisActivity = this;
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);


		// Intent extras
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			// On a fresh start goTo comes from the intent extra, and is left as "" when the extra
			// is absent.
			if (getIntent().getExtras() != null
					&& getIntent().getExtras().get("goTo") != null) {
				goTo = getIntent().getExtras().getString("goTo");
			}
		} else {
			// On recreation the value stored by onSaveInstanceState is used instead of the intent
			// extra.
			goTo = savedInstanceState.getString("goTo");
		}

		// DB読出し
		myojiWorldData = MyojiWorldData.getInstance(thisActivity, getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();

		// itemList and every sale update below go through this user-data helper.
		myojiWorldUserData = MyojiWorldUserData.getInstance(thisActivity, getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

		// item list
		itemList = myojiWorldUserData.getChangeItems();
		
		// アイテム ダイア交換所
		
		// preference
		SharedPreferences sp = thisActivity.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// The sale handlers capture this editor and commit it right after storing the new balance.
		final SharedPreferences.Editor editor = sp.edit();
		
// ダイヤ
		TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
		// The handlers refresh this same text after each sale, reading the balance again from
		// IneCrypt.
		diaTextView.setText(IneCrypt.getInePoints(thisActivity) + "ダイヤ");

// アイテムリスト
		ListView listView = (ListView)findViewById(R.id.listView);
		
		// The adapter reads the itemList field on every call instead of keeping its own copy, so a
		// handler that reassigns the field and calls notifyDataSetChanged makes the list show the
		// new rows.
		listView.setAdapter(
				new BaseAdapter() {						
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Rows are recycled, so every view in the row is set again on each call,
						// and the image is cleared on failure, so no recycled row keeps the
						// previous item's text or picture.
						View v = convertView;
						if (v == null) {
							v = layoutInflater.inflate(R.layout.item_list, null);
						}
						
						ImageView itemImageView = (ImageView)v.findViewById(R.id.itemImageView);
						
						TextView nameTextView = (TextView)v.findViewById(R.id.nameTextView);
						TextView descriptionTextView = (TextView)v.findViewById(R.id.descriptionTextView);

						
						// Each entry is a map of column values. item_count is parsed and formatted
						// with grouping for the default locale, so a count of 1500 shows as "name
						// x1,500" in an English locale.
						Map data = (Map)itemList.get(position);
						nameTextView.setText(
								data.get("item_name").toString()
								+ " x"
								+ NumberFormat.getNumberInstance().format(
										Integer.parseInt(data.get("item_count").toString()))
										);
						
						// Kinds 2, 3 and 4 get a status suffix from item_fit: "0" adds (未装備) and
						// any other value adds (装備中). All other kinds show only item_text.
						if (data.get("item_kind").toString().equals("2")
								|| data.get("item_kind").toString().equals("3")
								|| data.get("item_kind").toString().equals("4")
								) {
							if (data.get("item_fit").toString().equals("0")) {
								descriptionTextView.setText(
									data.get("item_text").toString()
									+ " (未装備)"
									);
							} else {
								descriptionTextView.setText(
										data.get("item_text").toString()
										+ " (装備中)"
										);
							}
						} else {
							descriptionTextView.setText(
									data.get("item_text").toString()
									);
						}
						
						try {
							// The asset folder depends on the kind. Kinds 2 and 3 share item/2/,
							// and a kind outside 1 to 6 leaves dirName empty, so the file is
							// opened from the asset root. For example, kind 3 with image a.png
							// opens item/2/a.png.
							String dirName = "";
							if (data.get("item_kind").toString().equals("1")) {
								dirName = "item/1/";
							} else if (
									data.get("item_kind").toString().equals("2")
									|| data.get("item_kind").toString().equals("3")) {
								dirName = "item/2/";
							} else if (data.get("item_kind").toString().equals("4")) {
								dirName = "item/4/";
							} else if (data.get("item_kind").toString().equals("5")) {
								dirName = "item/5/";
							} else if (data.get("item_kind").toString().equals("6")) {
								dirName = "item/6/";
							}
							InputStream istream = getResources().getAssets().open(dirName + data.get("item_image").toString());
							Bitmap bm = BitmapFactory.decodeStream(istream);
							SoftReference<Bitmap> bmCache = new SoftReference<Bitmap>(bm);
							itemImageView.setImageBitmap(bmCache.get());
							istream.close();
						} catch (Exception e) {
							// Any failure, such as a missing asset or a null field, leaves the row
							// with no image instead of ending getView.
							itemImageView.setImageBitmap(null);
						}
			
						return v;
					}
					
					@Override
					public long getItemId(int position) {
						// The row position doubles as the id, because the list is reloaded in full
						// after each change.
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
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The balance is captured when the row is tapped, and each OK handler adds its
				// price to this snapshot instead of reading the balance again.
				final long diaPoints = IneCrypt.getInePoints(thisActivity);
				final HashMap item = (HashMap)itemList.get(position);
				
				// Ids 346 to 349 sell a single item for 1000, ids 333 to 342 sell a single item
				// for 10000, and every other id sells in lots of 50 for 5000.
				if (Integer.parseInt(item.get("item_id").toString()) == 346
						|| Integer.parseInt(item.get("item_id").toString()) == 347
						|| Integer.parseInt(item.get("item_id").toString()) == 348
						|| Integer.parseInt(item.get("item_id").toString()) == 349
						) {
					// アラートを出す
					new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, R.style.MyDialogTheme))
					.setTitle(item.get("item_name").toString())
					.setMessage("1000ダイヤで売りますか？")
					.setNegativeButton("キャンセル", null)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						// On OK the balance becomes the snapshot plus 1000. A count of exactly 1
						// deletes the item; otherwise changeItem gets the sold quantity 1. A
						// history row with code "11", the amount and the resulting balance is
						// written before the list is reloaded.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ダイヤ交換&ダイア追加
							IneCrypt.setInePoints(thisActivity, diaPoints + 1000);
							editor.commit();

// アイテム消去またはアイテム数減少
							if (Integer.parseInt(item.get("item_count").toString()) == 1) {
								myojiWorldUserData.deleteItem(Integer.parseInt(item.get("item_id").toString()));
							} else {
								myojiWorldUserData.changeItem(Integer.parseInt(item.get("item_id").toString()), 1);
							}

							// use_history更新
							myojiWorldUserData.insertDiaUseHistory(
									"11",
									String.valueOf(item.get("item_name")) + "売却",
									item.get("item_kind").toString(),
									item.get("item_image").toString(),
									1000,
									diaPoints + 1000);

							// アイテムリスト再読出し
							itemList = myojiWorldUserData.getChangeItems();
							// notifyDataSetChanged makes the adapter redraw from the itemList that
							// was just reassigned.
							ListView listView = (ListView)findViewById(R.id.listView);
							((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
							
							// 表示更新
							TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
							diaTextView.setText(IneCrypt.getInePoints(thisActivity) + "ダイヤ");						
						}
					})
					.show().setCanceledOnTouchOutside(false);
				} else if (
						Integer.parseInt(item.get("item_id").toString()) >= 333
						&& Integer.parseInt(item.get("item_id").toString()) <= 342
						) {
					// アラートを出す
					new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, R.style.MyDialogTheme))
					.setTitle(item.get("item_name").toString())
					.setMessage("10000ダイヤで売りますか？")
					.setNegativeButton("キャンセル", null)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						// Same steps as the 1000 tier, with 10000 used for both the balance and
						// the history amount.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ダイヤ交換&ダイア追加
							IneCrypt.setInePoints(thisActivity, diaPoints + 10000);
							editor.commit();

// アイテム消去またはアイテム数減少
							if (Integer.parseInt(item.get("item_count").toString()) == 1) {
								myojiWorldUserData.deleteItem(Integer.parseInt(item.get("item_id").toString()));
							} else {
								myojiWorldUserData.changeItem(Integer.parseInt(item.get("item_id").toString()), 1);
							}

							// use_history更新
							myojiWorldUserData.insertDiaUseHistory(
									"11",
									String.valueOf(item.get("item_name")) + "売却",
									item.get("item_kind").toString(),
									item.get("item_image").toString(),
									10000,
									diaPoints + 10000);

							// アイテムリスト再読出し
							itemList = myojiWorldUserData.getChangeItems();
							ListView listView = (ListView)findViewById(R.id.listView);
							((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
							
							// 表示更新
							TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
							diaTextView.setText(IneCrypt.getInePoints(thisActivity) + "ダイヤ");						
						}
					})
					.show().setCanceledOnTouchOutside(false);
				} else {
					// Below 50 only an information dialog appears and nothing changes. With 50 or
					// more the sale is offered.
					if (Integer.parseInt(item.get("item_count").toString()) < 50) {
						new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, R.style.MyDialogTheme))
						.setTitle(item.get("item_name").toString())
						.setMessage("50個集めると交換できるようになります。")
						.setNegativeButton("OK", null)
						.show().setCanceledOnTouchOutside(false);
					} else {
						// アラートを出す
						new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, R.style.MyDialogTheme))
						.setTitle(item.get("item_name").toString())
						.setMessage("50個を5000ダイヤで売りますか？")
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							// Sells a lot of 50. A count of exactly 50 deletes the item, and any
							// larger count passes 50 to changeItem. For example, a count of 120
							// calls changeItem(id, 50), the balance rises by 5000, and the redrawn
							// row shows whatever count getChangeItems returns.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// ダイヤ交換&ダイア追加
								IneCrypt.setInePoints(thisActivity, diaPoints + 5000);
								editor.commit();
								
								// アイテム消去またはアイテム数減少
								if (Integer.parseInt(item.get("item_count").toString()) == 50) {
									myojiWorldUserData.deleteItem(Integer.parseInt(item.get("item_id").toString()));
								} else {
									myojiWorldUserData.changeItem(Integer.parseInt(item.get("item_id").toString()), 50);
								}
								
								// use_history更新
								myojiWorldUserData.insertDiaUseHistory(
										"11",
										String.valueOf(item.get("item_name")) + "売却",
										item.get("item_kind").toString(),
										item.get("item_image").toString(),
										5000,
										diaPoints + 5000);
								
								// アイテムリスト再読出し
								itemList = myojiWorldUserData.getChangeItems();
								ListView listView = (ListView)findViewById(R.id.listView);
								((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
								
								// 表示更新
								TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
								diaTextView.setText(IneCrypt.getInePoints(thisActivity) + "ダイヤ");						
							}
						})
						.show().setCanceledOnTouchOutside(false);
					}
				}
			}
		});

		// ボタン
		ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
		// Only the main button uses this class's goTo-aware listener. The other buttons use the
		// inherited listeners.
		menuMainImageButton.setOnClickListener(menuMainListener);
		ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
		menuVillageImageButton.setOnClickListener(menuVillageListener);
		ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
		menuRankingImageButton.setOnClickListener(menuRankingListener);
		ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);
		ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
		ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
		menuBbsImageButton.setOnClickListener(menuBbsListener);

	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate's restore branch sends the main button back to the same screen
		// after recreation.
		outState.putString("goTo", goTo);
	}
}
