/*
 * Shows the player's owned items and buildings in a list, and lets the player use, equip, unequip,
 * build or give an entry to the partner. onCreate works out the return screen, opens the static
 * and user databases, and fills itemList with items followed by buildings. The anonymous adapter
 * renders rows straight from the itemList field. The click handler branches on item_kind and
 * item_effect. After every change it reloads itemList from the user data and calls
 * notifyDataSetChanged; after equipment changes it also calls showItemEffect so the title totals
 * match the fitted items.
 */
package net.obdefen.myojiWorld;

import android.app.Activity;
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

/**
 * アイテム所持画面
 */
public class ItemOwnActivity extends TemplateGameMainActivity {

	/**
	 * Holds a list of Map rows from getItems with getConstruction appended. The adapter reads this
	 * field on every call, so reassigning it and then notifying the adapter is enough to refresh
	 * the list.
	 */
	List itemList;
	MyojiWorldData myojiWorldData;
	SQLiteDatabase myojiWorldDataDb;
	MyojiWorldUserData myojiWorldUserData;
	SQLiteDatabase myojiWorldUserDataDb;
	/**
	 * Can stay null if loading the sound fails; playback and release both check for null before
	 * using it.
	 */
	MediaPlayer shortSound2;

	// Intentでもらったマイページか村ページかを保持する変数
	String goTo = "";

	// "メインページへ"ボタンのリスナー
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the value "mine" returns to MineActivity. Any other value goes to
			// VillageActivity, including the empty default, a null restored from a bundle without
			// the key, or an unknown string.
			if ((goTo != null) && goTo.equals("mine")) {
				Intent intent = new Intent(ItemOwnActivity.this, MineActivity.class);
				startActivity(intent);
				ItemOwnActivity.this.finish();
			} else {
				Intent intent = new Intent(ItemOwnActivity.this, VillageActivity.class);
				startActivity(intent);
				ItemOwnActivity.this.finish();
			}
		}
	};

	/**
	  * 初期化
	  * 
	  * @param   savedInstanceState  インスタンス
	  */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.item_own);

		// savedInstanceStateが空(初回起動時)でIntentをもらっていれば、goTo変数に移し替える
		if (!(savedInstanceState == null || savedInstanceState.isEmpty())) {
			// A restored, non-empty bundle takes priority over the launching intent, so the return
			// screen survives recreation; onSaveInstanceState writes this key.
			goTo = savedInstanceState.getString("goTo");
		} else {
			// Intentをもらっていれば受け取る
			if ( getIntent().getExtras() != null ){
				// The field is overwritten only when the extra is present; otherwise goTo keeps
				// its empty default and the menu button leads to the village.
				if ( getIntent().getExtras().get("goTo") != null ){
					goTo = getIntent().getExtras().getString("goTo");
				}
			}
		}

		// Data(静的)の取得
		myojiWorldData = MyojiWorldData.getInstance(this,getResources().getAssets());
		myojiWorldDataDb = myojiWorldData.getReadableDatabase();

		// Data(動的)の取得
		myojiWorldUserData = MyojiWorldUserData.getInstance(this,getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

		// 効果音の読み込み
		try {
			// getIdentifier looks the raw resource up by name at runtime. If creation fails,
			// MediaPlayer.create returns null or the catch runs, and in both cases shortSound2 is
			// left null.
			shortSound2 = MediaPlayer.create(getApplicationContext(),getResources().getIdentifier("jump09", "raw", getPackageName()));
		} catch(Exception e) {
			e.printStackTrace();
		}

		// アイテム一覧と建築物一覧の取得
		itemList = myojiWorldUserData.getItems();
		// Buildings are appended after the items, so list positions past the last item refer to
		// buildings. The click handler indexes this same combined list.
		itemList.addAll(myojiWorldUserData.getConstruction());

		// 装備中アイテムから効果を算出して表示
		showItemEffect();

		// プリファレンスの取得
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		// The editor is shared by the click closures below, which store the last rewarded
		// satisfaction level through it.
		final SharedPreferences.Editor editor = settings.edit();

		// ListView要素取得・初期設定
		ListView lv = (ListView) findViewById(R.id.listView);

		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		BaseAdapter baseAdapter = new BaseAdapter(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {  
					// A view is inflated only when the ListView has no recycled row to reuse.
					// Every field below is set on each call so a reused row never shows stale
					// data.
					convertView = layoutInflater.inflate(R.layout.item_list, null);  
				}
				ImageView itemImageView = (ImageView) convertView.findViewById(R.id.itemImageView);
				TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
				
				Map item = (Map)itemList.get(position) ;

				// アイテム名と所持数を表示
				if (item.get("item_count") == null) {
					nameTextView.setText(item.get("item_name").toString() );
				} else {
					// The count is parsed and then formatted with the default locale's grouping;
					// in an English locale a stored "1234" shows as "name x1,234".
					nameTextView.setText(item.get("item_name").toString() + " x" + NumberFormat.getNumberInstance().format(Integer.parseInt(item.get("item_count").toString())) );
				}

				// 説明文(装備可能なアイテムは末尾に(未装備)か(装備中)をつける)
				if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3") || item.get("item_kind").toString().equals("4")) {
					// Only kinds 2, 3 and 4 are equippable here. An item_fit of "0" means not
					// equipped, and any other value is shown as equipped.
					if (item.get("item_fit").toString().equals("0")) {
						descriptionTextView.setText(item.get("item_text").toString() + " (未装備)" );
					} else {
						descriptionTextView.setText(item.get("item_text").toString() + " (装備中)" );
					}
				} else {
					descriptionTextView.setText(item.get("item_text").toString());
				}

				// itemImageView に画像をセットする
				try {
					// The path stays empty for a kind outside 1 to 6, so the image name is then
					// opened from the asset root.
					String path="";

					// アイテムの種類から画像のフォルダを決める
					if (item.get("item_kind").toString().equals("1")) {
						path="item/1/";
					} else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
						// Kinds 2 and 3 share the item/2/ icon folder.
						path="item/2/";
					} else if (item.get("item_kind").toString().equals("4")) {
						path="item/4/";
					} else if (item.get("item_kind").toString().equals("5")) {
						path="item/5/";
					} else if (item.get("item_kind").toString().equals("6")) {
						path="item/6/";
					}

					// アイテムのアイコンを読み出す
					InputStream is= getResources().getAssets().open(path + item.get("item_image").toString());
					Bitmap b=BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(b);
					// The bitmap is decoded once per getView call, with no cache across rows.
					itemImageView.setImageBitmap(softRef.get());
					is.close();
				} catch (Exception e) {
					// Any failure clears the image, such as a missing asset or a null item_image,
					// so a recycled row does not keep the previous row's icon.
					itemImageView.setImageBitmap(null);
				}

				return convertView;  
			}
			
			@Override
			public Object getItem(int position) {
				return itemList.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				// The row id is simply its position in the combined list.
				return position;
			}
			
			@Override
			public int getCount() {
				return itemList.size();
			}
		};
		lv.setAdapter(baseAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// INEポイント情報の取得
				IneCrypt.getInePoints(ItemOwnActivity.this);

				// 選択されたアイテム・建物の情報をセットする
				final HashMap selectedItem = (HashMap)itemList.get(position);

				// 選択されたアイテムの種類で処理を分ける
				if (selectedItem.get("item_kind").toString().equals("1")) {
					// アイテムの種類：一括使用可

					// ダイアログの生成
					Context context = new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme);
					// Kind 1 items can be used in bulk. A custom dialog asks for a quantity,
					// capped by item_count.
					final Dialog dialog = new Dialog(context);
					dialog.setContentView(R.layout.item_dialog);
					dialog.setTitle(selectedItem.get("item_name").toString());
					TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
					// The cap shown is item_count from the row as it was when the list was last
					// loaded.
					messageTextView.setText("アイテムを使いますか？"+ "\n" + "数量を入力してください(最大" + selectedItem.get("item_count").toString() + ")" + "\n" + "※一度にたくさん使用すると、効果が実感しにくいことがあります");
	
					View cancelButton = dialog.findViewById(R.id.cancelButton);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					View okButton = dialog.findViewById(R.id.okButton);
					okButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String numText = ((EditText)dialog.findViewById(R.id.numText)).getText().toString();
							// Input must pass StringUtil.isNumber and be non-empty before any
							// parsing is attempted. Otherwise the "enter a number" alert is shown
							// instead.
							if (StringUtil.isNumber(numText) && numText.length() != 0) {
								// For example, with item_count 5, an input of 7 raises the "more
								// than you own" alert and changes nothing.
								if (Integer.parseInt(selectedItem.get("item_count").toString()) < Integer.parseInt(numText) ){
									new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
									.setTitle(selectedItem.get("item_name").toString())
									.setMessage("持っている個数を超えています")
									.setNegativeButton("OK", null)
									.show().setCanceledOnTouchOutside(false);
								} else {
									// With item_count 5 and input 3, the loop runs three times and
									// records a history row before each use. An input of 0 runs no
									// iterations, but the list is still reloaded.
									for (int i = 0; i < Integer.parseInt(numText); i++) {
										// 履歴にアイテム使用を登録
										myojiWorldUserData.insertUsedItem(selectedItem);

										// アイテムの使用処理
										myojiWorldUserData.useItem(selectedItem);
									}
									// アイテムと建物情報の取得し直し
									itemList = myojiWorldUserData.getItems();
									// The list is reloaded so counts reflect the uses just made;
									// the adapter picks up the new list through the field.
									itemList.addAll(myojiWorldUserData.getConstruction());
									// ListView再描画
									ListView lv = (ListView) findViewById(R.id.listView);
									((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
								}
							} else {
								new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
								.setTitle("お知らせ")
								.setMessage("数値を入力してください")
								.setNegativeButton("OK", null)
								.show().setCanceledOnTouchOutside(false);
							}
							
							// The quantity dialog is dismissed after every outcome, including the
							// two error alerts.
							dialog.dismiss();
						}
					});
					dialog.show();

				} else if (selectedItem.get("item_kind").toString().equals("2") || selectedItem.get("item_kind").toString().equals("3") || selectedItem.get("item_kind").toString().equals("4")) {
					// アイテムの種類：装備可

					// アイテムを装備していなければ装備する、装備していれば外す確認ダイアログを出す
					if (selectedItem.get("item_fit").toString().equals("0")) {
						// 未装備のアイテム
						new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("アイテムを装備しますか？")
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("装備",
										  new DialogInterface.OnClickListener() {
											// Passing "1" marks the item as fitted. The list is
											// then reloaded and showItemEffect is called, because
											// the title totals come from fitted items.
											public void onClick(DialogInterface dialog, int which) {
												// 装備実行
												myojiWorldUserData.fitItem(Integer.parseInt(selectedItem.get("item_id").toString()), "1");
	
												// アイテムと建物情報の取得し直し
												itemList = myojiWorldUserData.getItems();
												// The reload must happen before
												// notifyDataSetChanged, or the equipped/unequipped
												// suffix would not change.
												itemList.addAll(myojiWorldUserData.getConstruction());
	
												// ListView再描画
												ListView lv = (ListView) findViewById(R.id.listView);
												((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
	
												// 装備中アイテムから効果を算出して表示
												showItemEffect();
											}
										  })
						.show().setCanceledOnTouchOutside(false);
					} else {
						// 装備中のアイテム
						new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("装備を外しますか？")
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("外す",
										  new DialogInterface.OnClickListener() {
											// Passing "0" unfits the item, followed by the same
											// reload, redraw and effect recalculation as
											// equipping.
											public void onClick(DialogInterface dialog, int which) {
												// 装備外し実行
												myojiWorldUserData.fitItem(Integer.parseInt(selectedItem.get("item_id").toString()), "0");
	
												// アイテムと建物情報の取得し直し
												itemList = myojiWorldUserData.getItems();
												itemList.addAll(myojiWorldUserData.getConstruction());
	
												// ListView再描画
												ListView lv = (ListView) findViewById(R.id.listView);
												((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
	
												// 装備中アイテムから効果を算出して表示
												showItemEffect();
											}
										  })
						.show().setCanceledOnTouchOutside(false);
					}

				} else {
					// アイテムの種類：一括使用可・装備可以外

					if (selectedItem.get("item_effect").toString().equals("18")) {
						// The item_effect checks for 18 and 19 come before the kind 5 check, so
						// these effects go to the village with the matching flag whatever their
						// kind.
						Intent intent = new Intent(ItemOwnActivity.this, VillageActivity.class);
						intent.putExtra("moving", true);
						startActivity(intent);
						ItemOwnActivity.this.finish();
						return;
					} else if (selectedItem.get("item_effect").toString().equals("19")) {
						Intent intent = new Intent(ItemOwnActivity.this, VillageActivity.class);
						intent.putExtra("breaking", true);
						startActivity(intent);
						ItemOwnActivity.this.finish();
						return;
					} else if (selectedItem.get("item_kind").toString().equals("5")) {
						// 建物を建てる
						new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("建物を建てますか")
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("建てる",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(ItemOwnActivity.this, VillageActivity.class);
									// The whole selected row is passed to VillageActivity as a
									// serializable HashMap extra. Construction happens there, only
									// after the player confirms.
									intent.putExtra("purchaseBuilding", selectedItem);
									startActivity(intent);
									ItemOwnActivity.this.finish();
								}
							})
						.show().setCanceledOnTouchOutside(false);
						// Returning here leaves the confirmation dialog as the only pending
						// action.
						return;
					} else if (selectedItem.get("item_effect").toString().equals("26")) {
						// 追放対象者の一覧画面へ
						Intent intent = new Intent(ItemOwnActivity.this, ExpelResidentListActivity.class);
						startActivity(intent);
						ItemOwnActivity.this.finish();
						return;
					} else if (selectedItem.get("item_effect").toString().equals("24") || selectedItem.get("item_effect").toString().equals("30")) {
						// 伴侶にあげるアイテム
						new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
						.setTitle(selectedItem.get("item_name").toString())
						.setMessage("伴侶にあげますか？")
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("あげる",
							new DialogInterface.OnClickListener() {
								// The gift runs only if isOwnedItem still reports ownership, so a
								// stale row cannot be used after its stock has run out.
								public void onClick(DialogInterface dialog, int which) {
									// 所持していたら満足値に加算

									// 所持の確認
									if (!myojiWorldUserData.isOwnedItem(Integer.parseInt(selectedItem.get("item_id").toString()))) {
										// 所持していなければ何もせず終了する
										return;
									}

									// アイテムの使用処理を行い満足値を更新する
									int beforeSatisfaction = myojiWorldUserData.getSatisfactionBuildings() + myojiWorldUserData.getSatisfactionItem();

									// 履歴にアイテム使用を登録
									myojiWorldUserData.insertUsedItem(selectedItem);

									// アイテムの使用処理
									myojiWorldUserData.useItem(selectedItem);

									// 変化した満足値を算出し以前の満足値と比較して換算レベルに差異があれば
									// 伴侶が喜び、かつ、ランダムでアイテムを入手できる場合があることを示す
									int afterSatisfaction = myojiWorldUserData.getSatisfactionBuildings() + myojiWorldUserData.getSatisfactionItem();

									// 換算レベルの計算
									int beforeLevel = beforeSatisfaction/100;
									// Levels are satisfaction divided by 100 with integer
									// division: 280 gives level 2, and after the gift 310 gives
									// level 3.
									int afterLevel  = afterSatisfaction/100;

									// 満足度レベルに変化がない場合
									// メッセージを表示するのみ
									if (beforeLevel == afterLevel) {
										// The three branches are: level unchanged, message only;
										// new level a multiple of 3 and above the stored
										// satisfactionLevel, grant a reward; any other level
										// change, message and save only.
										new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
										.setTitle(selectedItem.get("item_name").toString())
										.setMessage("伴侶はとても嬉しそうです。村人の満足度が上がりました！")
										.setNegativeButton("OK", null)
										.show().setCanceledOnTouchOutside(false);
									} else if (afterLevel % 3 == 0 && afterLevel > settings.getInt("satisfactionLevel", 0)) {
										// 満足度レベルが3の倍数になるごとにアイテムをゲットできることにする
										// 未ゲットのときのみ加算
										// アイテムの取得
										Map item = myojiWorldData.getItem(333 + (int)(Math.random()*10));

										// アイテムを追加
										myojiWorldUserData.insertItem(item);

										// ダイアログの生成
										Context context = new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme);
										// The reward above comes from static item id 333 plus
										// Math.random()*10 truncated, so an id from 333 to 342,
										// and it is added to the user's items.
										final Dialog resultDialog = new Dialog(context);
										resultDialog.setContentView(R.layout.result_dialog);
										resultDialog.setTitle(selectedItem.get("item_name").toString());
										TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
										// The title text is blanked because the dialog title
										// already carries the item name.
										titleTextView.setText("");
										TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
										messageTextView.setText("伴侶はとても嬉しそうです。村人の満足度レベルが"+ afterLevel + "に上がり、" + item.get("item_name") + "を手に入れました！");
										// This uses the same kind-to-folder mapping as the list
										// rows. Any failure leaves the result dialog without an
										// icon.
										try {
											String path="";
		
											// アイテムの種類から画像のフォルダを決める
											if (item.get("item_kind").toString().equals("1")) {
												path="item/1/";
											} else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
												path="item/2/";
											} else if (item.get("item_kind").toString().equals("4")) {
												path="item/4/";
											} else if (item.get("item_kind").toString().equals("5")) {
												path="item/5/";
											} else if (item.get("item_kind").toString().equals("6")) {
												path="item/6/";
											}

											// アイテムのアイコンを読み出す
											InputStream is = getResources().getAssets().open(path + item.get("item_image").toString());
											Bitmap b = BitmapFactory.decodeStream(is);
											ImageView myImageView;
											SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(b);
											myImageView=(ImageView)resultDialog.findViewById(R.id.imageView);
											myImageView.setImageBitmap(softRef.get());

											is.close();
										} catch (Exception e) {}
	
										View okButton = resultDialog.findViewById(R.id.okButton);
										okButton.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												resultDialog.dismiss();
											}
										});
										resultDialog.show();

										// プリファレンスに現在の満足度レベルを保存
										editor.putInt("satisfactionLevel", afterLevel);
										// Saving afterLevel means a later gift can earn a reward
										// only at a higher multiple of 3. For example, after a
										// reward at level 3, the next reward comes at level 6.
										editor.commit();

										// 開拓ログ保存
										myojiWorldUserData.insertVillageHistory("村人の満足度レベルが"+ afterLevel + "に上がり、" + item.get("item_name") + "を手に入れました！", "20");
									} else { // 満足度レベルが3の倍数でない、またはアイテム取得済みのときの処理
										// 満足度レベルが変化したよと表示しているだけ
										new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
										.setTitle(selectedItem.get("item_name").toString())
										.setMessage("伴侶はとても嬉しそうです。村人の満足度レベルが"+ afterLevel + "に上がりました！")
										.setNegativeButton("OK", null)
										.show().setCanceledOnTouchOutside(false);
		
										// プリファレンスに現在の満足度レベルを保存
										editor.putInt("satisfactionLevel", afterLevel);
										// This branch also stores afterLevel, covering level
										// changes that are not a multiple of 3 or that were
										// already rewarded.
										editor.commit();

										// 開拓ログ保存
										myojiWorldUserData.insertVillageHistory("村人の満足度レベルが"+ afterLevel + "に上がりました！", "20");
									}

											// 効果音の再生
											AudioManager aman = (AudioManager) getSystemService(AUDIO_SERVICE);
											aman.getRingerMode();
				
											// The sound plays only when the player was created and
											// the "music" preference is "1", which is also the
											// default when the preference is unset.
											if (shortSound2 != null) {
												if (settings.getString("music", "1").equals("1")) {
													shortSound2.start();
													shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
														public void onCompletion(MediaPlayer mediaPlayer) {}
													});
												}
											}

									// 履歴に伴侶にアイテムをあげた履歴を保存
									myojiWorldUserData.insertVillageHistory("伴侶に" + selectedItem.get("item_name").toString() + "をあげました", "40");

									// アイテムと建物情報の取得し直し
									itemList = myojiWorldUserData.getItems();
									// The list is reloaded after the gift so the used item's count
									// or removal appears in the list.
									itemList.addAll(myojiWorldUserData.getConstruction());
	
									// ListView再描画
									ListView lv = (ListView) findViewById(R.id.listView);
									((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
								}
							})
						.show().setCanceledOnTouchOutside(false);
						// The gift work runs only in the positive button callback, after the
						// player confirms.
						return;
					}
				}
			}
		});

		// メインメニュー用ボタンのリスナーを置く
		ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
		menuMainImageButton.setOnClickListener(menuMainListener);

		// 村メニュー用ボタンのリスナーを置く
		ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
		// The village, ranking, charge, how-to and bbs listeners are not declared in this class,
		// so they come from TemplateGameMainActivity.
		menuVillageImageButton.setOnClickListener(menuVillageListener);

		// ランキングメニュー用ボタンのリスナーを置く
		ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
		menuRankingImageButton.setOnClickListener(menuRankingListener);

		// チャージメニュー用ボタンのリスナーを置く
		ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);

		// 遊び方メニュー用ボタンのリスナーを置く
		ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);

		// 掲示板メニュー用ボタンのリスナーを置く
		ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
		menuBbsImageButton.setOnClickListener(menuBbsListener);

		// 名字お守り画面呼び出しのリスナーを置く
		View omamoriButton = findViewById(R.id.omamoriButton);
		omamoriButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the menu button, this does not finish the screen, so going back returns
				// here.
				Intent intent = new Intent(ItemOwnActivity.this, MyojiOmamoriActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	  * 開始
	  */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	  * ストップ
	  */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (shortSound2 != null) {
			// The MediaPlayer is released when the activity is destroyed.
			shortSound2.release();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores goTo so a recreated activity still returns to the right screen; onCreate reads it
		// back from the bundle.
		outState.putString("goTo", goTo);
	}

	/**
	  * 所持アイテム効果の表示
	  */
	private void showItemEffect() {
		// 効果値算出
		double effectOff = myojiWorldUserData.getFitEffectOffense();
		double effectDef = myojiWorldUserData.getFitEffectDefense() + myojiWorldUserData.getBuildingDefense();
		double effectSel = myojiWorldUserData.getFitEffectElection() + myojiWorldUserData.getBuildingElection();

		// タイトル文字列の作成
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		// Each total is divided by 5 and rounded up. For example, offense 7 plus defense 4 gives
		// 11/5 = 2.2, shown as "装備x 3"; election 10 gives 2.
		String title = "所有アイテム(装備x " + Integer.toString( (int)Math.ceil( (effectOff+effectDef)/5 ) );
		        title = title+ " 選挙x " + Integer.toString((int)Math.ceil(effectSel/5));
				title = title+ ")";
		titleTextView.setText(title);
	}
}
