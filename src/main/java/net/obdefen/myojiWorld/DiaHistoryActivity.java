/*
 * Lists the player's diamond-spending history from getDiaUseHistory in a ListView. Each row shows
 * the item image, the item name with its diamond cost, the use time and the diamond count recorded
 * with it. The goTo value comes from the launching intent's extras on a fresh start, or from saved
 * state on recreation. It decides whether the main-menu button returns to MineActivity or to
 * VillageActivity, and onSaveInstanceState writes it back so it survives recreation. The other
 * menu buttons use inherited listeners, and the omamori button opens MyojiOmamoriActivity without
 * finishing this screen.
 */
package net.obdefen.myojiWorld;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obdefen.util.widget.FontFitTextView;

public class DiaHistoryActivity extends TemplateGameMainActivity {

    MyojiWorldData myojiWorldData;

    SQLiteDatabase myojiWorldDataDb;

    MyojiWorldUserData myojiWorldUserData;

    SQLiteDatabase myojiWorldUserDataDb;

    /**
     * Holds Map rows read by the adapter under the keys item_image, item_kind, item_name, dia,
     * dia_use_date and current_dia. It is loaded once in onCreate.
     */
    List itemList;

    /**
     * メインメニューボタンの遷移先("mine"ならMineActivityへ戻る)
     */
    String goTo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_history);

        // データ初期化
        if(savedInstanceState == null || savedInstanceState.isEmpty()) {
            // On a fresh start, goTo is taken from the extras only when the key is present.
            // Otherwise it keeps its empty default, which routes to VillageActivity.
            if(getIntent().getExtras() != null && getIntent().getExtras().get("goTo") != null) {
                goTo = getIntent().getExtras().getString("goTo");
            }
        } else {
            // getString returns null if the key is absent. menuMainListener checks for null before
            // comparing.
            goTo = savedInstanceState.getString("goTo");
        }

        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        myojiWorldDataDb = myojiWorldData.getReadableDatabase();

        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
        myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

        itemList = myojiWorldUserData.getDiaUseHistory();

        // SharedPreferences -- データ読み込み
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // リスト設定

        ListView listView = (ListView)findViewById(R.id.listView);

        // The inflater is final so that the anonymous adapter below can use it.
        final LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BaseAdapter adapter = new BaseAdapter() {
            public View getView(final int pos, View convertView, ViewGroup parent) {
                View view;

                // Each call inflates a fresh row instead of reusing convertView, so every field
                // below is set from scratch.
                view = layoutInflater.inflate(R.layout.item_list, null);

                final ImageView itemImageView = (ImageView)view.findViewById(R.id.itemImageView);
                final FontFitTextView nameTextView = (FontFitTextView)view.findViewById(R.id.nameTextView);
                final FontFitTextView descriptionTextView = (FontFitTextView)view.findViewById(R.id.descriptionTextView);

                final Map map = (Map)itemList.get(pos);

                Resources r = getResources();

                String imagePath = "";

                // The image file name minus ".png" is looked up as a drawable. For example,
                // "x.png" looks up drawable "x", and getIdentifier returns 0 when none exists,
                // which falls into the asset branch.
                int resId = r.getIdentifier(map.get("item_image").toString().replace(".png",""), "drawable", getPackageName());
                if(resId < 1000) {
                    try {
                        // Kind "1" maps to item/1/, "2" and "3" share item/2/, and "4", "5" and
                        // "6" each have their own folder. Any other kind leaves the path empty, so
                        // the file is opened from the asset root.
                        if (map.get("item_kind").toString().equals("1")) {
                            imagePath = "item/1/";
                        } else if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) {
                            imagePath = "item/2/";
                        } else if (map.get("item_kind").toString().equals("4")) {
                            imagePath = "item/4/";
                        } else if (map.get("item_kind").toString().equals("5")) {
                            imagePath = "item/5/";
                        } else if (map.get("item_kind").toString().equals("6")) {
                            imagePath = "item/6/";
                        }

                        // Any failure here, such as a missing asset or an unreadable image, is
                        // caught and ignored, which leaves the row's ImageView without an image.
                        InputStream is = getResources().getAssets().open(imagePath + map.get("item_image").toString());
                        Bitmap small = BitmapFactory.decodeStream(is);
                        SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(small);
                        small = softRef.get();

                        itemImageView.setImageBitmap(small);
                        is.close();
                    } catch(Exception e){

                    }
                } else {
                    itemImageView.setImageResource(resId);
                }

                // Shows the name with its cost in parentheses. For example, item_name "A" with dia
                // "30" gives "A(30ダイヤ)".
                nameTextView.setText(map.get("item_name").toString() + "(" + map.get("dia").toString() + "ダイヤ)");

                // dia_use_date is parsed as a double and cast to long milliseconds for Date. For
                // example, a stored "1234.0" becomes 1234 ms, which is then formatted in the
                // device's default time zone.
                descriptionTextView.setText(
                        new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date((long)Double.parseDouble(map.get("dia_use_date").toString()))) + " " + map.get("current_dia").toString() + "ダイヤ"
                );

                return view;
            }

            public Object getItem(int position) {
                return itemList.get(position);
            }

            public int getCount() {
                return itemList.size();
            }

            // Rows have no stable ids, so the position serves as the id.
            public long getItemId(int position) {
                return position;
            }
        };
        // アダプタをアダプタビューに関連付け
        listView.setAdapter(adapter);

        // リスナー設定
        ((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

        // リスナー設定
        View omamoriButton = findViewById(R.id.omamoriButton);
        // Opens the omamori screen on top without finishing, so back returns to this list.
        omamoriButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DiaHistoryActivity.this, MyojiOmamoriActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * メインメニューへボタン押下時の処理
     */
    View.OnClickListener menuMainListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Only "mine" returns to MineActivity. Any other value, including "" or null, goes to
            // VillageActivity, and both paths finish this screen.
            if(goTo != null && goTo.equals("mine")) {
                Intent intent = new Intent(DiaHistoryActivity.this, MineActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(DiaHistoryActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() { super.onStop(); }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves goTo so that a recreated instance restores it through the else branch in onCreate.
        outState.putString("goTo", goTo);
    }
}
