/*
 * Shows the mining items from the game database in a list and lets the player buy them with
 * diamonds. onCreate opens both databases, loads the coin sound, fills the list through an
 * anonymous adapter and installs a click listener. The listener runs its checks in a fixed order
 * (required building, existing second-harvest reservation, balance) and chains them with an err
 * flag. It then opens either a yes/no confirmation or a quantity dialog. A purchase writes the
 * user record, lowers the diamond count through IneCrypt, refreshes the balance label, may play
 * the sound, and logs the change twice; onDestroy releases the sound player.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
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

public class ItemMineActivity extends TemplateGameMainActivity {
	
	MyojiWorldData myojiWorldData;						// 名字データベース（ゲームデータベース）
	SQLiteDatabase myojiWorldDataDb;					// DB
	MyojiWorldUserData myojiWorldUserData;		// ユーザーデータベース
	SQLiteDatabase myojiWorldUserDataDb;			// DB
	/**
	 * Raw list of item maps from getMineItem; the adapter and the click listener both index it by
	 * row position, so row order follows this list's order.
	 */
	List itemList;
	
	/**
	 * Created once in onCreate, shared by both purchase paths and released in onDestroy.
	 */
	MediaPlayer shortSound;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.item_mine);
		
		// DBファイルを作成
		myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();
		
		// DBファイルを作成
		myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();
		
		// SEのデータを読み込み
		String name;
		
		// If the sound cannot be loaded, shortSound may stay null. Both purchase paths check for
		// null before playing.
		try {
			name = "coins";
			String pkName = getPackageName();
			// The sound is looked up by name in the raw resources at runtime; a name with no
			// matching resource gives id 0.
			int resID = getResources().getIdentifier(name, "raw", pkName);
			shortSound = MediaPlayer.create(getApplicationContext(), resID);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// アイテムリストを取得
		itemList = myojiWorldData.getMineItem();
		
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// Final so the purchase listeners below can reach prefs and call commit on the editor
		// after each purchase.
		final SharedPreferences.Editor editor = prefs.edit();            	
		
		{
			TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
			// The label shows the current diamond count from IneCrypt, and both purchase paths
			// rewrite it in the same "<count>ダイヤ" format.
			diaTextView.setText(IneCrypt.getInePoints(this) + "ダイヤ");
		}
		
		// タイトルを変更
		boolean seller = prefs.getBoolean("seller", false);
		// The title is replaced only when the "seller" preference is true; when it is unset the
		// default false keeps the layout's title.
		if(seller) {
			((TextView)findViewById(R.id.titleTextView)).setText("採掘アイテム購入");
		}
		
		// アイテムリストを表示
		ListView listView = (ListView)findViewById(R.id.listView);
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		BaseAdapter adapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// A recycled row view is reused, and a new one is inflated only when convertView
				// is null, so every field below must be set on every call.
				View view = convertView;
				if(view == null) {
					view = layoutInflater.inflate(R.layout.item_list, null);
				}
				
				// アイコン、アイテム名、テキスト
				ImageView itemImageView = (ImageView)view.findViewById(R.id.itemImageView);
				TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
				
				// Each row map needs item_name, item_price, item_text, item_kind and item_image;
				// item_price must parse as an int for the formatted price, for example 1200 is
				// shown as "1,200ダイヤ".
				Map itemMap = (Map)itemList.get(position);
				
				// アイテム名
				nameTextView.setText(itemMap.get("item_name").toString() + "　" + NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString())) + "ダイヤ");
				// 効果
				descriptionTextView.setText(itemMap.get("item_text").toString());
				// アイコン
				try {
					InputStream is = null;
					String dir = "";
					// The icon folder comes from item_kind: "1" uses item/1/, "2" and "3" share
					// item/2/, and "4" to "6" have their own folders. Any other kind leaves dir
					// empty, so the file is opened from the asset root. Example: kind "3" with
					// image "a.png" opens "item/2/a.png".
					if(itemMap.get("item_kind").toString().equals("1")) {
						dir = "item/1/";
					} else if(itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
						dir = "item/2/";
					} else if(itemMap.get("item_kind").toString().equals("4")) {
						dir = "item/4/";
					} else if(itemMap.get("item_kind").toString().equals("5")) {
						dir = "item/5/";
					} else if(itemMap.get("item_kind").toString().equals("6")) {
						dir = "item/6/";
					}
					
					is = getResources().getAssets().open(dir + itemMap.get("item_image").toString());
					Bitmap bm = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bm);
					// The bitmap is read back through the soft reference right after decoding, so
					// the image view receives the decoded bitmap.
					itemImageView.setImageBitmap(sr.get() );
					is.close();
				} catch (Exception e) {
					// Any failure while opening or decoding clears the icon, so a recycled row
					// does not keep the previous item's image.
					itemImageView.setImageBitmap(null);
				}
				
				return view;
			}
			
			@Override
			public long getItemId(int position) {
				// The row id is simply its position.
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
		};
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long l_position) {
				
				// The balance is captured at click time; the yes/no confirmation path later
				// subtracts from this captured value.
				final long ine_points = IneCrypt.getInePoints(ItemMineActivity.this);
				
				final HashMap itemMap = (HashMap)itemList.get(position);
				
				// ２回目の収穫の収穫予約
				List recordList = myojiWorldUserData.getSecondHarvest();
				
				// 入手に必要な建物を持っていない場合
				boolean err = false;
				// An item_need of 0 means no building is required. Otherwise the needed item is
				// looked up, and the user's buildings are scanned for one with the same item_id.
				if(Integer.parseInt(itemMap.get("item_need").toString()) != 0) {
					Map needItemMap = myojiWorldData.getItem(Integer.parseInt(itemMap.get("item_need").toString()));
					// This local list hides the itemList field inside this block only.
					List itemList = myojiWorldUserData.getBuilding();
					boolean is_get = false;
					
					// The scan does not stop at the first match; is_get only ever moves from false
					// to true.
					for(int relation_i=0; relation_i < itemList.size(); relation_i++) {
						Map m = (Map)itemList.get(relation_i);
						if(Integer.parseInt(m.get("item_id").toString()) == Integer.parseInt(needItemMap.get("item_id").toString())) {
							is_get = true;
						}
					}
					
					if(is_get != true) {
						new AlertDialog.Builder(new ContextThemeWrapper(ItemMineActivity.this, R.style.MyDialogTheme))
							.setTitle(itemMap.get("item_name").toString())
							.setMessage("このアイテムを手に入れるには" + needItemMap.get("item_name").toString() + "が必要です。")
							.setNegativeButton("OK", null)
							.show()
							.setCanceledOnTouchOutside(false);
						err = true;
					}
				}
				// Each later check runs only while err is still false, so only the first failing
				// check shows a dialog.
				if(err != true) {
					
					// ２回目の収穫予約している人は次のダイアログ表示
					if(itemMap.get("item_effect").toString().equals("2") && recordList != null) {
						if(recordList.size() > 0) {
							// すでに持っている場合
							new AlertDialog.Builder(new ContextThemeWrapper(ItemMineActivity.this, R.style.MyDialogTheme))
								.setTitle(itemMap.get("item_name").toString())
								.setMessage("このアイテムはすでに持っています。")
								.setNegativeButton("OK", null)
								.show()
								.setCanceledOnTouchOutside(false);
							err = true;
						}
					}
				}
				if(err != true) {
					
					// ダイヤが不足している場合
					int item_price = Integer.parseInt(itemMap.get("item_price").toString());
					
					// Only the price of one unit is compared here; the total for a chosen quantity
					// is checked again in the quantity dialog.
					if(item_price > ine_points) {
						new AlertDialog.Builder(new ContextThemeWrapper(ItemMineActivity.this, R.style.MyDialogTheme))
							.setTitle(itemMap.get("item_name").toString())
							.setMessage("ダイヤが足りません")
							.setNegativeButton("OK", null)
							.setNeutralButton("ダイヤチャージする", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Opens the charge screen, closes this one and clears the
									// isEvent flag.
									Intent intent = new Intent(ItemMineActivity.this, ChargeActivity.class);
									startActivity(intent);
									finish();
									
									isEvent = false;
								}
							})
							.show()
							.setCanceledOnTouchOutside(false);
						err = true;
					}
				}
				
				if(err != true) {
					
					// 採掘2のアイテムは確認ダイアログを表示
					if(itemMap.get("item_kind").toString().equals("1")) {
						// Items of kind "1" with effect "2" get a plain yes/no confirmation for a
						// single purchase instead of the quantity dialog.
						if(itemMap.get("item_effect").toString().equals("2")) {
							new AlertDialog.Builder(new ContextThemeWrapper(ItemMineActivity.this, R.style.MyDialogTheme))
							.setTitle(itemMap.get("item_name").toString())
							.setMessage(NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString())) + "ダイヤで購入しますか？")
							.setNegativeButton("キャンセル", null)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// ２回目の収穫を予約
									if(itemMap.get("item_kind").toString().equals("1") && itemMap.get("item_effect").toString().equals("2")) {
										// Records the second-harvest reservation, and then tells
										// the player how to switch the mining screen to mode 2.
										myojiWorldUserData.insertUsedItem(itemMap);
									
										new AlertDialog.Builder(new ContextThemeWrapper(ItemMineActivity.this, R.style.MyDialogTheme))
											.setTitle(itemMap.get("item_name").toString())
											.setMessage("採掘画面の右上にあるダイヤのタブをタップすると、採掘2に切り替えることができます。")
											.setNegativeButton("OK", null)
											.show()
											.setCanceledOnTouchOutside(false);
									} else {
										// アイテムとして登録
										myojiWorldUserData.insertItem(itemMap);
									}
									
									// ポイント消費
									IneCrypt.setInePoints(ItemMineActivity.this, ine_points - Integer.parseInt(itemMap.get("item_price").toString()));
									// Commits the editor captured in onCreate once the new balance
									// has been stored through IneCrypt.
									editor.commit();
									
									TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
									diaTextView.setText(IneCrypt.getInePoints(ItemMineActivity.this) + "ダイヤ");
									
									// 音をならす
									AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
						            int m = manager.getRingerMode();
						            // The sound plays only when the player loaded and the "music"
						            // preference is "1"; when the preference is unset it defaults
						            // to "1", so it plays.
						            if(shortSound != null) {
						            	if(prefs.getString("music", "1").equals("1") == true) {
											shortSound.start();
									        shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												// 再生完了時に呼び出される
												@Override
												public void onCompletion(MediaPlayer mp) {
													
												}
											});
										}
						            }
						            
						            // ダイヤ変動記録
						            pointRecordsInsert(ine_points - Integer.parseInt(itemMap.get("item_price").toString()), -Integer.parseInt(itemMap.get("item_price").toString()), "02", Integer.parseInt(itemMap.get("item_id").toString()));
						            
						            // ダイヤ使用履歴
						            myojiWorldUserData.insertDiaUseHistory("1", itemMap.get("item_name").toString(), itemMap.get("item_kind").toString(), itemMap.get("item_image").toString(), -Integer.parseInt(itemMap.get("item_price").toString()), ine_points - Integer.parseInt(itemMap.get("item_price").toString()));
								}
							})
							.show()
							.setCanceledOnTouchOutside(false);
							// Returning here stops the quantity dialog below from being built for
							// this item.
							return;
						}
					}
				
					// Every other item that passed the checks gets a dialog where the player
					// enters a quantity.
					final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemMineActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.item_dialog);
					dialog.setTitle(itemMap.get("item_name").toString());
					
					((TextView)dialog.findViewById(R.id.messageTextView)).setText("1つ" + NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString())) + "ダイヤで購入しますか？\n数量を入力してください");
					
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
								new AlertDialog.Builder(new ContextThemeWrapper(ItemMineActivity.this, R.style.MyDialogTheme))
									.setTitle("お知らせ")
									.setMessage("数値は5桁以内で入力してください")
									.setNegativeButton("OK", null)
									.show()
									.setCanceledOnTouchOutside(false);
							} else if(StringUtil.isNumber(num) == false || num.length() == 0) {
								new AlertDialog.Builder(new ContextThemeWrapper(ItemMineActivity.this, R.style.MyDialogTheme))
									.setTitle("お知らせ")
									.setMessage("1以上の数値を入力してください")
									.setNegativeButton("OK", null)
									.show()
									.setCanceledOnTouchOutside(false);
							} else if(Integer.parseInt(num) < 1) {
								new AlertDialog.Builder(new ContextThemeWrapper(ItemMineActivity.this, R.style.MyDialogTheme))
								.setTitle("お知らせ")
								.setMessage("1以上の数値を入力してください")
								.setNegativeButton("OK", null)
								.show()
								.setCanceledOnTouchOutside(false);
							} else {
								
								// The balance is read again when OK is pressed, not taken from the
								// click-time value, because time has passed since the dialog
								// opened.
								long ine_points = IneCrypt.getInePoints(ItemMineActivity.this);
								
								// The total is computed in long for this comparison. Example:
								// price 500 and quantity 3 cost 1500, which is more than a balance
								// of 1200, so the shortage dialog is shown and nothing is bought.
								if(Long.parseLong(itemMap.get("item_price").toString()) * Long.parseLong(num) > ine_points) {
									new AlertDialog.Builder(new ContextThemeWrapper(ItemMineActivity.this, R.style.MyDialogTheme))
										.setTitle(itemMap.get("item_name").toString())
										.setMessage("ダイヤが足りません")
										.setNegativeButton("OK", null)
										.setNeutralButton("ダイヤチャージする", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(ItemMineActivity.this, ChargeActivity.class);
												startActivity(intent);
												finish();
												
												isEvent = false;
											}
										})
										.show()
										.setCanceledOnTouchOutside(false);
								} else {
									// アイテムとして登録
									myojiWorldUserData.insertItem(itemMap, Integer.parseInt(num));
									
									// ポイント消費
									IneCrypt.setInePoints(ItemMineActivity.this, ine_points - (Integer.parseInt(itemMap.get("item_price").toString()) * Integer.parseInt(num)));
									editor.commit();
									
									TextView diaTextView = (TextView)findViewById(R.id.diaTextView);
									diaTextView.setText(IneCrypt.getInePoints(ItemMineActivity.this) + "ダイヤ");
									
									// 音をならす
									AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
						            int m = manager.getRingerMode();
						            
						            if(shortSound != null && prefs.getString("music", "1").equals("1") == true) {
										shortSound.start();
								        shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											// 再生完了時に呼び出される
											@Override
											public void onCompletion(MediaPlayer mp) {
												
											}
										});
									}
						            
						            // ダイヤ変動記録
						            pointRecordsInsert(ine_points - (Integer.parseInt(itemMap.get("item_price").toString()) * Integer.parseInt(num)), -Integer.parseInt(itemMap.get("item_price").toString()) * Integer.parseInt(num), "02", Integer.parseInt(itemMap.get("item_id").toString()));
						            
						            // ダイヤ使用履歴
						            myojiWorldUserData.insertDiaUseHistory("1", itemMap.get("item_name").toString() + num + "個", itemMap.get("item_kind").toString(), itemMap.get("item_image").toString(), -Integer.parseInt(itemMap.get("item_price").toString()) * Integer.parseInt(num), ine_points - Integer.parseInt(itemMap.get("item_price").toString()) * Integer.parseInt(num));
								}
							}
							
							// The dialog closes after every OK press, including failed checks, so
							// the player must tap the item again to retry.
							dialog.dismiss();
						}
					});
					
					dialog.show();
				}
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
			// Frees the player created in onCreate; it is skipped when loading the sound failed.
			shortSound.release();
		}
	}
	
	// メイン画面に移動
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The main menu button goes to MineActivity and finishes this screen, so back
			// navigation does not return here.
			Intent intent = new Intent(ItemMineActivity.this, MineActivity.class);
			startActivity( intent );
			finish();
		}
	};
}
