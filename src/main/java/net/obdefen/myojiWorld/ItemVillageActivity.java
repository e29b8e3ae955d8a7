/*
 * Sells the village shop items listed by MyojiWorldData and shows the player's diamond balance. A
 * tap first compares the unit price with the balance. Kinds "4" and "5" are not charged here; the
 * item map goes to VillageActivity as the "purchaseBuilding" extra. Other items go through a
 * quantity dialog that validates the input, stores the items, deducts the total, plays a coin
 * sound and records the spend twice. Any shortage opens a dialog that offers ChargeActivity.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import net.obdefen.util.string.StringUtil;

/**
 * 村の商人(村で売っているアイテムの購入)。建物は村に建てたときにダイヤを払う。
 */
public class ItemVillageActivity extends TemplateGameMainActivity {
	
	MyojiWorldData myojiWorldData;						// 名字データベース（ゲームデータベース）
	MyojiWorldUserData myojiWorldUserData;		// ユーザーデータベース
	/**
	 * Rows are read as Map for display and cast to HashMap when clicked.
	 */
	List itemList;
	
	MediaPlayer shortSound;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.item_mine);
		
		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
		
		// SEのデータを読み込み
		try {
			// Null is checked before the sound plays, so a sound that fails to load only goes
			// silent.
			shortSound = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("coins", "raw", getPackageName()));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// アイテムリストを取得
		itemList = myojiWorldData.getVillageItem();
		
		final SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		
		((TextView)findViewById(R.id.diaTextView)).setText(IneCrypt.getInePoints(this) + "ダイヤ");
		
		// アイテムリストを表示
		ListView listView = (ListView)findViewById(R.id.listView);
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				// Reuses a recycled row when one is given, so the icon is cleared below before
				// loading.
				if(view == null) {
					view = layoutInflater.inflate(R.layout.item_list, null);
				}
				ImageView itemImageView = (ImageView)view.findViewById(R.id.itemImageView);
				TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
				
				Map itemMap = (Map)itemList.get(position);
				
				// アイテム名
				nameTextView.setText(itemMap.get("item_name").toString() + "　" + NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString())) + "ダイヤ");
				// 効果
				descriptionTextView.setText(itemMap.get("item_text").toString());
				// アイコン
				itemImageView.setImageBitmap(null);
				try {
					String dir = "";
					// Kinds "2" and "3" share one folder. Any other kind leaves dir empty, so the
					// image name is opened from the asset root.
					if(itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
						dir = "item/2/";
					} else if(itemMap.get("item_kind").toString().equals("4")) {
						dir = "item/4/";
					} else if(itemMap.get("item_kind").toString().equals("5")) {
						dir = "item/5/";
					} else if(itemMap.get("item_kind").toString().equals("6")) {
						dir = "item/6/";
					}
					InputStream is = getResources().getAssets().open(dir + itemMap.get("item_image").toString());
					Bitmap bm = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bm);
					itemImageView.setImageBitmap(sr.get() );
					is.close();
				} catch (Exception e) {
				}
				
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
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long l_position) {
				
				final HashMap itemMap = (HashMap)itemList.get(position);
				final int item_price = Integer.parseInt(itemMap.get("item_price").toString());
				
				// ダイヤが不足している場合
				if(item_price > IneCrypt.getInePoints(ItemVillageActivity.this)) {
					showShortage(itemMap);
					return;
				}
				
				// 建物は村に建てる(ダイヤは建てたときに村で払う)
				if(itemMap.get("item_kind").toString().equals("4") || itemMap.get("item_kind").toString().equals("5")) {
					new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
						.setTitle(itemMap.get("item_name").toString())
						.setMessage(NumberFormat.getNumberInstance().format(item_price) + "ダイヤで建てますか？\n村の空き地を選んで建ててください")
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("建てる", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(ItemVillageActivity.this, VillageActivity.class);
								intent.putExtra("purchaseBuilding", itemMap);
								startActivity(intent);
								finish();
							}
						})
						.show()
						.setCanceledOnTouchOutside(false);
					return;
				}
				
				// その他のアイテムは数量を指定して購入
				final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme));
				dialog.setContentView(R.layout.item_dialog);
				dialog.setTitle(itemMap.get("item_name").toString());
				
				((TextView)dialog.findViewById(R.id.messageTextView)).setText("1つ" + NumberFormat.getNumberInstance().format(item_price) + "ダイヤで購入しますか？\n数量を入力してください");
				
				// キャンセルイベント
				dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				// ＯＫイベント
				dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// 入力された数量
						String num = ((EditText)dialog.findViewById(R.id.numText)).getText().toString();
						
						// エラーチェック
						if(num.length() > 5) {
							showNotice("数値は5桁以内で入力してください");
						} else if(StringUtil.isNumber(num) == false || num.length() == 0 || Integer.parseInt(num) < 1) {
							showNotice("1以上の数値を入力してください");
						} else {
							// The balance is read again at OK time, not taken from when the list
							// was tapped.
							long ine_points = IneCrypt.getInePoints(ItemVillageActivity.this);
							// Multiplies as long so a large price times quantity cannot overflow
							// an int; for example, 300 × 99999 = 29,999,700.
							long total = (long)item_price * Long.parseLong(num);
							
							if(total > ine_points) {
								showShortage(itemMap);
							} else {
								// アイテムとして登録
								myojiWorldUserData.insertItem(itemMap, Integer.parseInt(num));
								
								// ポイント消費
								IneCrypt.setInePoints(ItemVillageActivity.this, ine_points - total);
								((TextView)findViewById(R.id.diaTextView)).setText(IneCrypt.getInePoints(ItemVillageActivity.this) + "ダイヤ");
								
								// 音をならす
								if(shortSound != null && prefs.getString("music", "1").equals("1")) {
									shortSound.start();
								}
								
								// ダイヤ変動記録
								pointRecordsInsert(ine_points - total, -total, "02", Integer.parseInt(itemMap.get("item_id").toString()));
								
								// ダイヤ使用履歴
								myojiWorldUserData.insertDiaUseHistory("1", itemMap.get("item_name").toString() + num + "個", itemMap.get("item_kind").toString(), itemMap.get("item_image").toString(), -total, ine_points - total);
							}
						}
						// Runs in every branch, so the quantity dialog closes even when a notice
						// or shortage dialog opens.
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
		
		// 下メニューリスナーをセット
		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (shortSound != null) {
			shortSound.release();
		}
	}
	
	// お知らせダイアログ
	void showNotice(String message) {
		new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
			.setTitle("お知らせ")
			.setMessage(message)
			.setNegativeButton("OK", null)
			.show()
			.setCanceledOnTouchOutside(false);
	}
	
	// ダイヤ不足ダイアログ(チャージへ)
	void showShortage(Map itemMap) {
		// OK just closes the dialog, while the neutral button opens ChargeActivity and finishes
		// this screen.
		new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
			.setTitle(itemMap.get("item_name").toString())
			.setMessage("ダイヤが足りません")
			.setNegativeButton("OK", null)
			.setNeutralButton("ダイヤチャージする", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(ItemVillageActivity.this, ChargeActivity.class));
					finish();
				}
			})
			.show()
			.setCanceledOnTouchOutside(false);
	}
}
