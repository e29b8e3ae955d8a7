/*
 * Runs a mining screen where gems appear in 30 fixed slots over a frame layout, and the player
 * collects them by touching or swiping to earn points. onCreate builds one map per slot (kind,
 * status, occupied flag, position, view), loads item effects and points, and starts two timers: a
 * 100 ms tick that posts update() to the main thread, and a 3-minute task that re-reads item
 * effects. update() spawns gems at a pace set by diaSpeed and itemEffect and draws each gem's kind
 * from weighted tables shifted by premiumEffect. TouchListener flies a touched gem to the jewel
 * box, scores it and frees its slot, so a slot's status runs waiting, moving, appear, damaging and
 * back to waiting. onPause saves the occupied slots, the spawn clock and a per-slot kind string;
 * the other listeners open dialogs or move to other screens.
 */
package net.obdefen.myojiWorld;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;

/**
 * Slot maps and points are changed only on the main thread: the tick posts to mHandler, and the
 * auto-save task hands its results to runOnUiThread. settings and editor come from the superclass,
 * and editor changes reach storage at the commits in onPause and in the auto-save task.
 */
public class MineActivity extends TemplateGameMainActivity {

    //データベース
    MyojiWorldData myojiWorldData;
    SQLiteDatabase myojiWorldDataDb;

    MyojiWorldUserData myojiWorldUserData;
    SQLiteDatabase myojiWorldUserDataDb;

    //ダイヤ絵
    Bitmap dia1Bitmap;
    /**
     * One decoded bitmap per gem kind, shared by all slot views. dia1Bitmap's width and height
     * also size every slot view and the touch hit box, so every gem image is treated as that size.
     */
    Bitmap dia2Bitmap;
    Bitmap dia3Bitmap;
    Bitmap dia4Bitmap;
    Bitmap dia5Bitmap;
    Bitmap dia6Bitmap;
    Bitmap dia7Bitmap;
    Bitmap dia8Bitmap;
    Bitmap dia9Bitmap;
    Bitmap dia10Bitmap;
    Bitmap dia11Bitmap;
    boolean hasManure;

    /**
     * timerTask and mTimer drive the 100 ms tick; both are nulled in onDestroy and when leaving
     * for the prefecture screen.
     */
    MyTimerTask timerTask = null;
    Timer mTimer = null;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and the update() calls posted to it run where views may be changed.
     */
    Handler mHandler = new Handler();
    /**
     * Non-daemon timer for the 3-minute item refresh; it is cancelled only in onDestroy.
     */
    Timer timerAutoSave = null;

    /**
     * shortSound plays for each collected gem and shortSound2 on buying the second mine; either
     * stays null if creation fails, and every use checks for null and for the music setting.
     */
    MediaPlayer shortSound;
    MediaPlayer shortSound2;

    /**
     * Sets the layout, builds the 30 slot maps and their views, loads item effects and points,
     * starts both timers and then wires the listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine);

        // Both data helpers are fetched before any query in this method, because getIncreaseItems
        // and getMaxDia below are called on myojiWorldUserData.
        myojiWorldData = MyojiWorldData.getInstance(this, getResources().getAssets());
        myojiWorldDataDb = myojiWorldData.getReadableDatabase();
        myojiWorldUserData = MyojiWorldUserData.getInstance(this, getResources().getAssets());
        myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();

        //効果音
        try {
            // recovery_03 is looked up by name at run time, so it must match a raw resource name.
            // A null result or an exception only leaves the player null, because every use checks
            // for null first.
            shortSound = MediaPlayer.create(this.getApplicationContext(), getResources().getIdentifier("recovery_03", "raw", this.getPackageName()));
            shortSound2 = MediaPlayer.create(this, R.raw.coins);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Base gap in milliseconds between gem spawns, taken from the application object. update()
        // divides it by (itemEffect + 100) / 100, so with 6000 and itemEffect 50 a gem may spawn
        // every 4000 ms.
        diaSpeed = ((MyojiWorldApplication)getApplication()).diaSpeed;

        //ダイヤ絵
        dia1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia1);
        dia2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia2);
        dia3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia3);
        dia4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia4);
        dia5Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia5);
        dia6Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia6);
        dia7Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia7);
        dia8Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia8);
        dia9Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia9);
        dia10Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia10);
        dia11Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dia11);

        //変数の初期化
        dia = new ArrayList();
        // May return null; later uses in onCreate sit inside the null check below. itemEffect is
        // reset to 0 before the item loop adds onto it.
        increaseItems = myojiWorldUserData.getIncreaseItems();
        itemEffect = 0;
        // Storage capacity. While it is under 1000, scoring stops once points reach 1000, and the
        // dialog below warns about this on entry.
        maxDia = myojiWorldUserData.getMaxDia();

        ((FontFitTextView)findViewById(R.id.spouseNameTextView)).setText("伴侶 " + settings.getString("spouseName", ""));

        // Slot coordinates are computed in a 320-pixel-wide design space: widthScale maps that
        // space to the real width, while row heights use scaledDensity, so the rows move down as
        // the font scale grows.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int displayWidth = outMetrics.widthPixels;
        float scaledDensity = outMetrics.scaledDensity;
        float widthScale = (float)outMetrics.widthPixels / 320f;

        //ダイヤ画像表示
        FrameLayout harvestFrameLayout = (FrameLayout)this.findViewById(R.id.harvestFrameLayout);
        // Touches on the whole frame are hit-tested against the slot maps, so the slot views
        // themselves need no listeners.
        harvestFrameLayout.setOnTouchListener(new TouchListener());

        // Time in milliseconds of the last spawn or collection; update() compares it with now to
        // pace spawns.
        lastCommingUpTime = settings.getLong("lastCommingUpTime", 0);
        // A saved kind string of the wrong length, including the empty default on a first run,
        // counts as no saved state. A fixed 30-character pattern is used instead, and the spawn
        // clock is set one day back so update() can start spawning at once.
        if(settings.getString("diaFace", "").length() != NUMBER_OF_DIA){
            diaFace = "123456123456654321654321123456";
            lastCommingUpTime = System.currentTimeMillis() - 1000 * 60 * 60 * 24;
        }else {
            diaFace = settings.getString("diaFace", "");
        }

        // update(), onPause and the touch handler index dia up to NUMBER_OF_DIA.
        for (int i = 0; i < NUMBER_OF_DIA; i++) {
            // Each slot map holds face (gem kind name), status (waiting, moving, appear or
            // damaging), dia (occupied flag), x and y (top-left margins in pixels), commingUpTime
            // and diaImageView. Each map starts as an empty dia1 slot.
            final Map slot = new HashMap();
            slot.put("face", "dia1");
            slot.put("status", "waiting");
            //前回残っていたダイヤ
            if(settings.getBoolean("dia"+i, false)){
                // A slot that held a gem at the last pause comes back occupied but still waiting.
                // The first loop of update() then shows it on the first tick, with a newly drawn
                // kind.
                slot.put("dia", true);
            }else {
                slot.put("dia", false);
            }

            // Slots fill four rows: 0-3 (4 slots), 4-10 (7), 11-19 (9) and 20-29 (10), each row
            // starting further left. On a 320-pixel-wide screen (widthScale 1) row one sits at x
            // 100, 130, 160 and 190, because i*25*1.2 steps by 30.
            if(i < 4){
                int x = (int) (float) (i * 25.0 * widthScale * 1.2 + (displayWidth-(320 * widthScale))/2 + (100 * widthScale));
                // y depends only on the row: at scaledDensity 2 row one is at 50 * 2.0 = 100
                // pixels.
                int y = (int)(50.0 * scaledDensity);
                slot.put("x", x);
                slot.put("y", y);
            }else if(i < 11){
                // Row two steps by 30 from 66, so at widthScale 1 slot 4 is at 66 and slot 10 at
                // 246.
                int x = (int) ((float) ((i-4) * 25.0 * widthScale) * 1.2 + (displayWidth-(320 * widthScale))/2 + (66 * widthScale));
                int y = (int)(87.0 * scaledDensity);
                slot.put("x", x);
                slot.put("y", y);
            }else if(i < 20){
                // Rows three and four use a 1.1 factor, so slots step by 27.5 before the int cast:
                // slot 11 is at 33 and slot 12 at 60 (60.5 truncated).
                int x = (int) ((float) ((i-11) * 25.0 * widthScale) * 1.1 + (displayWidth-(320 * widthScale))/2 + (33 * widthScale));
                int y = (int)(124.0 * scaledDensity);
                slot.put("x", x);
                slot.put("y", y);
            }else {
                // At widthScale 1 slot 20 starts at 20 and slot 29 is at 267 (20 + 247.5,
                // truncated).
                int x = (int) ((float) ((i-20) * 25.0 * widthScale) * 1.1 + (displayWidth-(320 * widthScale))/2 + (20 * widthScale));
                int y = (int)(161.0 * scaledDensity);
                slot.put("x", x);
                slot.put("y", y);
            }

            // 0 marks a slot that has no spawn time yet; on the first spawn into the slot,
            // update() uses this to choose between now and a computed time.
            slot.put("commingUpTime", 0L);

            // Each slot view is sized from dia1Bitmap and placed with top-left margins equal to
            // the slot's x and y, the same box the touch handler tests. The view starts hidden and
            // update() fades it in.
            ImageView diaImage = new ImageView(this);
            diaImage.setImageBitmap(dia1Bitmap);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    dia1Bitmap.getWidth(),
                    dia1Bitmap.getHeight());
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // x and y are read back through toString and parsed, the same way every later reader
            // of the map gets them.
            layoutParams.setMargins(Integer.parseInt(slot.get("x").toString()), Integer.parseInt(slot.get("y").toString()), 0, 0);
            diaImage.setLayoutParams(layoutParams);
            // Ids run from 1000 to 1029, one per slot.
            diaImage.setId(1000+i);
            diaImage.setVisibility(View.INVISIBLE);
            slot.put("diaImageView", diaImage);
            harvestFrameLayout.addView(diaImage);
            // Raised above the frame's other children so gems are drawn over the layout's own
            // views.
            diaImage.bringToFront();

            // A slot's list position equals its index i. update(), onPause and the touch handler
            // all rely on dia having exactly NUMBER_OF_DIA entries in this order.
            dia.add(slot);

        }

        //アイテム表示
        if(increaseItems != null){
            // Sums effect percents by kind: item_effect "1" adds to itemEffect and "31" adds to
            // premiumEffect, and other kinds are ignored. Two "1" items of 50 and 20 give
            // itemEffect 70, which makes the spawn gap 6000*100/170 = 3529 ms.
            for (int i = 0; i < increaseItems.size(); i++) {
                Map increaseItem = (Map)increaseItems.get(i);
                if (increaseItem.get("item_effect").toString().equals("1")) {
                    itemEffect = itemEffect + Double.parseDouble(increaseItem.get("item_effect_percent").toString());
                } else if (increaseItem.get("item_effect").toString().equals("31")) {
                    premiumEffect = premiumEffect + Double.parseDouble(increaseItem.get("item_effect_percent").toString());
                }
            }

            // The icon shows the first active item, or item 1 from the game data when the list is
            // empty. An asset or decode failure is swallowed and leaves the icon without its click
            // listener; the count below is still set.
            try {
                //アイコン
                if(increaseItems.size() != 0){
                    // Only the first item's image is shown, and it is always read from the item/1/
                    // folder, whatever that item's kind.
                    InputStream _itemStream = getResources().getAssets().open("item/1/" + ((Map)increaseItems.get(0)).get("item_image").toString());
                    Bitmap _itemBitmap = BitmapFactory.decodeStream(_itemStream);
                    SoftReference<Bitmap> _itemSoftRef = new SoftReference<Bitmap>(_itemBitmap);
                    _itemStream.close();
                    ImageView itemImageView = (ImageView)this.findViewById(R.id.itemImageView);
                    itemImageView.setImageBitmap(_itemSoftRef.get());
                    itemImageView.setOnClickListener(itemListener);
                }else {
                    InputStream _itemStream = getResources().getAssets().open("item/1/" + myojiWorldData.getItem(1).get("item_image").toString());
                    Bitmap _itemBitmap = BitmapFactory.decodeStream(_itemStream);
                    SoftReference<Bitmap> _itemSoftRef = new SoftReference<Bitmap>(_itemBitmap);
                    _itemStream.close();
                    ImageView itemImageView = (ImageView)this.findViewById(R.id.itemImageView);
                    itemImageView.setImageBitmap(_itemSoftRef.get());
                    itemImageView.setOnClickListener(itemListener);
                }
            }catch(Exception ex){
            }
            ((TextView)this.findViewById(R.id.itemCountTextView)).setText(Integer.toString(increaseItems.size()));
        }

        //ダイヤ数
        diaPoints = IneCrypt.getInePointsHarvest(this);
        ((TextView)this.findViewById(R.id.diaTextView)).setText(diaPoints + "\nダイヤ");
        // Warns when points are already at or above what the village can hold: with maxDia 500 and
        // 1000 points the dialog appears, and the touch handler adds nothing until storage is
        // built. Touching outside the dialog does not close it.
        if(maxDia < 1000 && diaPoints >= 1000){
            ContextThemeWrapper objContextThemeWrapper = new ContextThemeWrapper(this, R.style.MyDialogTheme);
            new AlertDialog.Builder(objContextThemeWrapper).setTitle("ダイヤ保管庫がありません").setMessage("村にダイヤ保管庫がないと、1000ダイヤ以上貯めておくことができません。まずはダイヤ保管庫を建ててみましょう。").setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
        }

        // sex "0", which is also the default, picks the woman image for both spouse views together
        // with one jewel box image; any other value picks the other pair.
        if(settings.getString("sex", "0").equals("0")){
            ((ImageView)findViewById(R.id.spouseImageView)).setImageResource(R.drawable.woman50);
            ((android.widget.ImageButton)findViewById(R.id.satisfactionImageButton)).setImageResource(R.drawable.woman50);
            ((android.widget.ImageView)findViewById(R.id.jewelBoxImageView)).setImageResource(R.drawable.jewel_box_mine_man);
        }else {
            ((ImageView)findViewById(R.id.spouseImageView)).setImageResource(R.drawable.man50);
            ((android.widget.ImageButton)findViewById(R.id.satisfactionImageButton)).setImageResource(R.drawable.man50);
            ((android.widget.ImageView)findViewById(R.id.jewelBoxImageView)).setImageResource(R.drawable.jewel_box_mine_woman);
        }
        // serendipityCoef is 0 to 3 with equal chance, so about one visit in four shows a rare
        // message from the data instead of a normal one.
        String message = settings.getString("nickname","") + "さん" + "\n";
        int serendipityCoef = (int) (Math.random() * 4);
        if(serendipityCoef == 0){
            message = message + myojiWorldData.getMessageRare();
        }else {
            message = message + myojiWorldData.getMessageNormal();
        }
        ((TextView)findViewById(R.id.spouseMessageTextView)).setText(message);
        // The seller button is made visible only when the seller flag is saved as true; otherwise
        // it keeps the visibility the layout gives it.
        if(settings.getBoolean("seller", false)){
            ((ImageButton)findViewById(R.id.sellerImageButton)).setVisibility(View.VISIBLE);
        }

        ((Button)findViewById(R.id.mineButton)).setOnClickListener(mineListener);

        myojiWorldUserData.getPopulation();

        if(settings.getInt("officeRank", 0) != 0){
            int officeRank = settings.getInt("officeRank", 0);
        }

        // The tick starts after one second and then runs every 100 ms. A new task and timer are
        // created here because a cancelled TimerTask or Timer cannot be scheduled again.
        timerTask = new MyTimerTask();
        mTimer = new Timer(true);
        mTimer.schedule(timerTask, 1000, 100);

        //自動保存 3分おき
        timerAutoSave = new Timer();
        // Every 3 minutes, starting 3 minutes in, item effects are re-read so expired items stop
        // counting; the sums, icon and count are handed to the main thread, where update() reads
        // the effects. Pending preference edits are also committed.
        timerAutoSave.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer's own thread, so the database read happens off the
                        // main thread, and the effect fields and views are changed only inside
                        // runOnUiThread. The outer catch stops an exception from ending the timer
                        // thread, which would cancel all later runs.
                        try {
                            // Reassigns the shared list on this thread; the count label further
                            // down reads it later on the main thread.
                            increaseItems = myojiWorldUserData.getIncreaseItems();
                            // Both sums start from 0 on each run. Otherwise each run would stack the
                            // same items again.
                            double[] effect = {0, 0};   // itemEffect, premiumEffect
                            // With no item list, both effects become 0 and the count shows 0.
                            if(increaseItems == null){
                                runOnUiThread(() -> { itemEffect = 0; premiumEffect = 0; ((TextView)findViewById(R.id.itemCountTextView)).setText("0"); });
                                // Commits even when there is no item list, so staged edits such as
                                // diaFace still reach storage every 3 minutes.
                                editor.commit();
                                return;
                            }
                            for (int i = 0; i < increaseItems.size(); i++) {
                                Map increaseItem = (Map)increaseItems.get(i);
                                if (increaseItem.get("item_effect").toString().equals("1")) {
                                    effect[0] = effect[0] + Double.parseDouble(increaseItem.get("item_effect_percent").toString());
                                } else if (increaseItem.get("item_effect").toString().equals("31")) {
                                    effect[1] = effect[1] + Double.parseDouble(increaseItem.get("item_effect_percent").toString());
                                }
                            }
                            // The array lets the lambda read the sums, because a lambda may
                            // capture only effectively final locals; the array reference is final
                            // while its contents were filled above.
                            runOnUiThread(() -> { itemEffect = effect[0]; premiumEffect = effect[1]; });

                            // Makes the same icon choice as onCreate, but the asset is decoded
                            // here on the timer thread and only the view update runs on the main
                            // thread.
                            try {
                                //アイコン
                                if(increaseItems.size() != 0){
                                    InputStream _itemStream = getResources().getAssets().open("item/1/" + ((Map)increaseItems.get(0)).get("item_image").toString());
                                    Bitmap _itemBitmap = BitmapFactory.decodeStream(_itemStream);
                                    SoftReference<Bitmap> _itemSoftRef = new SoftReference<Bitmap>(_itemBitmap);
                                    _itemStream.close();
                                    runOnUiThread(() -> {
                                        ImageView itemImageView = (ImageView)findViewById(R.id.itemImageView);
                                        itemImageView.setImageBitmap(_itemSoftRef.get());
                                        itemImageView.setOnClickListener(itemListener);
                                    });
                                }else {
                                    InputStream _itemStream = getResources().getAssets().open("item/1/" + myojiWorldData.getItem(1).get("item_image").toString());
                                    Bitmap _itemBitmap = BitmapFactory.decodeStream(_itemStream);
                                    SoftReference<Bitmap> _itemSoftRef = new SoftReference<Bitmap>(_itemBitmap);
                                    _itemStream.close();
                                    runOnUiThread(() -> {
                                        ImageView itemImageView = (ImageView)findViewById(R.id.itemImageView);
                                        itemImageView.setImageBitmap(_itemSoftRef.get());
                                        itemImageView.setOnClickListener(itemListener);
                                    });
                                }
                            }catch(Exception ex){
                            }
                            // The count covers every active item, whatever its effect kind.
                            runOnUiThread(() -> ((TextView)findViewById(R.id.itemCountTextView)).setText(Integer.toString(increaseItems.size())));
                            // Writes staged preference edits, such as the diaFace string update()
                            // stages with putString, so they reach storage even before onPause
                            // runs.
                            editor.commit();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                , 1000 * 60 * 3, 1000 * 60 * 3);

        ((Button)findViewById(R.id.villageButton)).setOnClickListener(villageListener);

        ((ImageButton)findViewById(R.id.sellerImageButton)).setOnClickListener(sellerListener);
        ((ImageButton)findViewById(R.id.satisfactionImageButton)).setOnClickListener(satisfactionListener);
        ((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
        ((TextView)this.findViewById(R.id.diaTextView)).setOnClickListener(diaHistoryListener);
        ((ImageView)findViewById(R.id.spouseImageView)).setOnClickListener(backTitleListener);
        ((Button)findViewById(R.id.aroundPrefectureButton)).setOnClickListener(aroundPrefectureListener);

        //おすすめゲーム
        ((Button)findViewById(R.id.otherButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEvent is raised while the recommended-games dialog is open and is lowered by
                // the close button below.
                isEvent = true;
                final Dialog resultDialog = new Dialog(new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme));
                resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                resultDialog.setContentView(R.layout.other_app_dialog);
                resultDialog.setTitle("おすすめゲーム");
                // Every game button follows one pattern: launch the game if it is installed,
                // otherwise open its page. The first four buttons also log a select_content
                // analytics event first; the rest launch without logging.
                resultDialog.findViewById(R.id.yayoiButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MineActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "myojiYayoi");
                        bundle.putString("item_name", "Tap");
                        bundle.putString("item_category", "VillageOtherApp");
                        firebaseAnalytics.logEvent("select_content", bundle);
                        PackageManager packageManager = getPackageManager();
                        try {
                            // getApplicationInfo throws NameNotFoundException when the package is
                            // not installed, and that exception is what sends control to the store
                            // link in the catch.
                            packageManager.getApplicationInfo("net.myojiyurai.myojiYayoi", 0);
                            Intent intent = packageManager.getLaunchIntentForPackage("net.myojiyurai.myojiYayoi");
                            // NEW_TASK together with MULTIPLE_TASK starts the other game in a task
                            // of its own instead of on this activity's back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            // A market: link opens the device's app store page for the package.
                            Uri uri = Uri.parse("market://details?id=net.myojiyurai.myojiYayoi");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                resultDialog.findViewById(R.id.bakumatsuButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MineActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "myojiBakumatsu");
                        bundle.putString("item_name", "Tap");
                        bundle.putString("item_category", "VillageOtherApp");
                        firebaseAnalytics.logEvent("select_content", bundle);
                        PackageManager packageManager = getPackageManager();
                        try {
                            packageManager.getApplicationInfo("net.obdefen.myojiBakumatsu", 0);
                            Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiBakumatsu");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Uri uri = Uri.parse("market://details?id=net.obdefen.myojiBakumatsu");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                resultDialog.findViewById(R.id.sengokuButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MineActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "myojiSengoku");
                        bundle.putString("item_name", "Tap");
                        bundle.putString("item_category", "VillageOtherApp");
                        firebaseAnalytics.logEvent("select_content", bundle);
                        PackageManager packageManager = getPackageManager();
                        try {
                            packageManager.getApplicationInfo("net.obdefen.myojiSengoku", 0);
                            Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSengoku");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            // This game's fallback is a web page instead of a store link; the
                            // sengoku2 button does the same.
                            Uri uri = Uri.parse("https://studio.example/landingpage/Sengoku1/");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                resultDialog.findViewById(R.id.samuraiDiagnosticButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MineActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "myojiSamuraiDiagnostic");
                        bundle.putString("item_name", "Tap");
                        bundle.putString("item_category", "VillageOtherApp");
                        firebaseAnalytics.logEvent("select_content", bundle);
                        PackageManager packageManager = getPackageManager();
                        try {
                            packageManager.getApplicationInfo("net.obdefen.myojiSamuraiDiagnostic", 0);
                            Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSamuraiDiagnostic");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSamuraiDiagnostic");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                resultDialog.findViewById(R.id.heianButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager packageManager = getPackageManager();
                        try {
                            packageManager.getApplicationInfo("net.obdefen.myojiHeian", 0);
                            Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiHeian");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Uri uri = Uri.parse("market://details?id=net.obdefen.myojiHeian");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                resultDialog.findViewById(R.id.sengoku3Button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager packageManager = getPackageManager();
                        try {
                            packageManager.getApplicationInfo("net.obdefen.myojiSengoku3", 0);
                            Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSengoku3");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSengoku3");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                resultDialog.findViewById(R.id.sengoku2Button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager packageManager = getPackageManager();
                        try {
                            packageManager.getApplicationInfo("net.obdefen.myojiSengoku2", 0);
                            Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSengoku2");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Uri uri = Uri.parse("https://studio.example/landingpage/Sengoku2/");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                resultDialog.findViewById(R.id.falconryButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager packageManager = getPackageManager();
                        try {
                            packageManager.getApplicationInfo("net.obdefen.myojiFalconry", 0);
                            Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiFalconry");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Uri uri = Uri.parse("market://details?id=net.obdefen.myojiFalconry");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                resultDialog.findViewById(R.id.gempeiButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager packageManager = getPackageManager();
                        try {
                            packageManager.getApplicationInfo("net.obdefen.myojiGempei", 0);
                            Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiGempei");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Uri uri = Uri.parse("market://details?id=net.obdefen.myojiGempei");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                resultDialog.findViewById(R.id.walkerButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager packageManager = getPackageManager();
                        try {
                            packageManager.getApplicationInfo("net.obdefen.myojiWalker", 0);
                            Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiWalker");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Uri uri = Uri.parse("market://details?id=net.obdefen.myojiWalker");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                resultDialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v2) {
                        // Closing clears isEvent, the same way the other dialogs in this class do.
                        resultDialog.dismiss();
                        isEvent = false;
                    }
                });
                resultDialog.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels both timers before the superclass teardown so no further ticks are scheduled.
        // The fields are then nulled, which the other null checks rely on.
        if(timerTask != null){
            timerTask.cancel();
        }
        if(mTimer != null){
            mTimer.cancel();
        }
        timerTask = null;
        mTimer = null;

        if(timerAutoSave != null){
            timerAutoSave.cancel();
        }
        // A MediaPlayer holds native resources until release(), so both players are released here.
        if(shortSound != null){
            shortSound.release();
        }
        if(shortSound2 != null){
            shortSound2.release();
        }
        super.onDestroy();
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
    public void onPause() {
        // Saves each slot's occupied flag as dia0 to dia29, with a null flag saved as false.
        // onCreate restores these flags, so a gem that was on screen at the pause comes back on
        // the next visit with a newly drawn kind.
        for(int i = 0; i < NUMBER_OF_DIA; i++){
            if(dia.get(i).get("dia") != null){
                editor.putBoolean("dia"+i, (Boolean)dia.get(i).get("dia"));
            }else {
                editor.putBoolean("dia"+i, false);
            }
        }
        // The spawn clock and kind string are saved and committed together with the flags, so
        // onCreate reads a consistent set on the next start.
        editor.putLong("lastCommingUpTime", lastCommingUpTime);
        editor.putString("diaFace", diaFace);
        editor.commit();
        super.onPause();
    }

    View.OnClickListener villageListener = new View.OnClickListener() {
        public void onClick(View v) {
            // finish() ends this activity, so onPause saves the slot state and onDestroy stops the
            // timers.
            Intent intent = new Intent(MineActivity.this, VillageActivity.class);
            startActivity(intent);
            finish();
        }
    };

    View.OnClickListener mineListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The second mine opens only if the user data holds a second-harvest entry; otherwise
            // the user is offered to buy it.
            List secondHarvest = myojiWorldUserData.getSecondHarvest();
            if(secondHarvest != null && secondHarvest.size() > 0){
                Intent intent = new Intent(MineActivity.this, Mine2Activity.class);
                startActivity(intent);
                finish();
            }else {
                // The offer dialog has later, buy and charge choices, and touching outside it does
                // not close it.
                ContextThemeWrapper objContextThemeWrapper = new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme);
                final AlertDialog.Builder alertView = new AlertDialog.Builder(objContextThemeWrapper).setTitle("採掘場2").setMessage("採掘場2を手に入れると、行くことができるようになります。今すぐ入手しますか?(5,000ダイヤ)").setNegativeButton("また今度", null);
                alertView.setPositiveButton("今すぐ入手", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Points are read fresh through IneCrypt.getInePoints before the check,
                        // replacing the value held since onCreate.
                        diaPoints = IneCrypt.getInePoints(MineActivity.this);
                        // Below 5000 points a notice appears, and its OK button shows a new dialog
                        // from the same builder, which already carries all three buttons, so the
                        // user can choose charge or later.
                        if(diaPoints < 5000){
                            ContextThemeWrapper objContextThemeWrapper = new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme);
                            new AlertDialog.Builder(objContextThemeWrapper).setCancelable(false).setTitle("").setMessage("ダイヤが足りません").setNegativeButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertView.show();
                                }
                            }).show().setCanceledOnTouchOutside(false);
                            return;
                        }

                        //DB
                        Map item = myojiWorldData.getItem(33);
                        // Item 33 is recorded as used before the points are taken; the amount
                        // deducted is that item's item_price from the game data.
                        myojiWorldUserData.insertUsedItem(item);

                        //購入処理
                        diaPoints = diaPoints - Integer.parseInt(item.get("item_price").toString());
                        // Saves the new total through IneCrypt and updates the label: 7200 points
                        // and a price of 5000 leave 2200.
                        IneCrypt.setInePoints(MineActivity.this, diaPoints);
                        ((TextView)findViewById(R.id.diaTextView)).setText(diaPoints + "\nダイヤ");

                        // Records the balance after the purchase together with the price as a
                        // negative change, record code "02" and the item id.
                        pointRecordsInsert(
                                diaPoints,
                                -Integer.parseInt(item.get("item_price").toString()),
                                "02",
                                Integer.parseInt(item.get("item_id").toString()));

                        //ダイヤ使用履歴に登録する
                        myojiWorldUserData.insertDiaUseHistory("1", item.get("item_name").toString(), item.get("item_kind").toString(), item.get("item_image").toString(), -Integer.parseInt(item.get("item_price").toString()), diaPoints);

                        ContextThemeWrapper objContextThemeWrapper = new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme);
                        new AlertDialog.Builder(objContextThemeWrapper).setTitle("採掘場2").setMessage("採掘場2を手に入れました!").setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);

                        //音
                        if(shortSound2 != null && settings.getString("music", "1").equals("1")){
                            // Sound errors are caught, so a failed playback cannot interrupt a
                            // purchase that has already been recorded.
                            try {
                                shortSound2.start();
                                shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer mp) {
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }).setNeutralButton("次回のためにダイヤチャージ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button sends the user to the charge screen and ends this
                        // one.
                        Intent intent = new Intent(MineActivity.this, ChargeActivity.class);
                        startActivity(intent);
                        finish();
                        isEvent = false;
                    }
                }).show().setCanceledOnTouchOutside(false);
            }
        }
    };

    View.OnClickListener aroundPrefectureListener = new View.OnClickListener(){
        public void onClick(View v) {
            // isEvent is set before the rank check and is cleared again only when the rank is too
            // low; on success the activity finishes.
            isEvent = true;

            // Reads officeRank from the preferences file named by prefs_name; a missing value
            // counts as 0, and rank 7 or higher is needed to go on.
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            int rank = 0;
            if(prefs.getInt("officeRank", 0) != 0){
                rank = prefs.getInt("officeRank", 0);
            }
            if(rank < 7){
                ContextThemeWrapper objContextThemeWrapper = new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme);
                new AlertDialog.Builder(objContextThemeWrapper).setCancelable(false).setTitle("制圧").setMessage("制圧ステージには「知事」になると進むことができます。\n頑張って村を大きくし、選挙のアイテムを準備しておきましょう。").setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isEvent = false;
                    }
                }).show().setCanceledOnTouchOutside(false);
                return;
            }


            // Stops the tick before leaving so update() is not posted while the next screen
            // starts, and nulls the fields so onDestroy skips them.
            if(timerTask != null && mTimer != null){
                //タスクの後始末
                timerTask.cancel();
                mTimer.cancel();

                //メモリ開放のためインスタンスの削除
                timerTask = null;
                mTimer = null;
            }

            Intent intent = new Intent(MineActivity.this, AroundPrefectureSelectActivity.class);
            startActivity(intent);
            finish();
        }
    };

    View.OnClickListener sellerListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the item shop and ends this screen, the same target as the second entry of the
            // item menu.
            Intent intent = new Intent(MineActivity.this, ItemMineActivity.class);
            startActivity(intent);
            finish();
        }
    };

    View.OnClickListener satisfactionListener = new View.OnClickListener() {
        public void onClick(View v) {
            ContextThemeWrapper objContextThemeWrapper = new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme);
            final Dialog resultDialog = new Dialog(objContextThemeWrapper);
            resultDialog.setContentView(R.layout.satisfaction_dialog);
            resultDialog.setTitle("村人の満足度");

            // Satisfaction is the sum of the building and item values in percent: each full 100
            // adds one to the count and the rest fills the gauge. For 250 the count shows x2 and
            // the gauge is 50 * 2 = 100 dp wide.
            int buildSatisfaction = myojiWorldUserData.getSatisfactionBuildings();
            int itemSatisfaction = myojiWorldUserData.getSatisfactionItem();
            int totalSatisfaction = buildSatisfaction + itemSatisfaction;
            // Below 100 the whole count row is hidden, not just its text.
            if(totalSatisfaction >= 100){ //100%ごとの数を表示
                if(getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getString("sex", "0").equals("0")){
                    ((ImageView) resultDialog.findViewById(R.id.satisfactionImageView)).setImageResource(R.drawable.woman50);
                }else {
                    ((ImageView) resultDialog.findViewById(R.id.satisfactionImageView)).setImageResource(R.drawable.man50);
                }

                // Integer division, so 250 gives 2 and 199 gives 1.
                int baby = totalSatisfaction / 100;
                ((TextView) resultDialog.findViewById(R.id.countTextView)).setText("x" + baby);
            }else {
                ((LinearLayout)resultDialog.findViewById(R.id.linearLayout)).setVisibility(View.INVISIBLE);
            }

            float density = getResources().getDisplayMetrics().density;
            View gaugeView = resultDialog.findViewById(R.id.gaugeView);
            // The gauge is twice the remainder in dp, so 99 gives 198 dp and an exact multiple of
            // 100 gives a gauge 0 wide.
            int gaugeWidth = (int) ((totalSatisfaction % 100) * 2 * density);
            gaugeView.setLayoutParams(new LinearLayout.LayoutParams(gaugeWidth, (int) (20 * density)));

            resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    resultDialog.dismiss();
                }
            });
            resultDialog.show();
            // With 0 satisfaction a hint dialog opens on top of the result dialog, because it is
            // shown after it.
            if(totalSatisfaction == 0){
                ContextThemeWrapper objContextThemeWrapper1 = new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme);
                new AlertDialog.Builder(objContextThemeWrapper1).setTitle("満足度").setMessage("まだ満足度が0％です。伴侶にプレゼントをあげてみましょう").setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
            }
        }
    };

    View.OnClickListener diaHistoryListener = new View.OnClickListener() {
        public void onClick(View v) {
            isEvent = true;
            //ダイヤ履歴
            final List list = myojiWorldUserData.getDiaHistory();
            // The total in the header comes from a separate count query, not from adding up the
            // list rows.
            long diaHistoryCount = myojiWorldUserData.getDiaHistoryCount();
            final Dialog dialog = new Dialog(new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme));
            dialog.setContentView(R.layout.dia_history_dialog);
            dialog.setTitle("これまでの採掘数");

            FontFitTextView diaTextView = (FontFitTextView)dialog.findViewById(R.id.diaTextView);
            diaTextView.setVisibility(View.VISIBLE);
            diaTextView.setText("これまでに採掘した数(計"+diaHistoryCount+"個)");

            ListView listView = (ListView)dialog.findViewById(R.id.listView);
            final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return list.size();
                }
                @Override
                public Object getItem(int position) {
                    return list.get(position);
                }
                @Override
                public long getItemId(int position) {
                    return position;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    convertView = layoutInflater.inflate(R.layout.dia_history_list, null);
                    ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
                    TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
                    TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);

                    Map map = (Map)list.get(position);
                    // dia_kind serves both as the drawable name looked up at run time and as the
                    // key for the label; dia9, dia10 and dia11 share one label and differ only in
                    // their image.
                    imageView.setImageResource(getResources().getIdentifier(map.get("dia_kind").toString(), "drawable", getPackageName()));
                    if(map.get("dia_kind").equals("dia1")){
                        nameTextView.setText("ダイヤ");
                    }else if(map.get("dia_kind").equals("dia2")){
                        nameTextView.setText("エメラルド");
                    }else if(map.get("dia_kind").equals("dia3")){
                        nameTextView.setText("ゴールド");
                    }else if(map.get("dia_kind").equals("dia4")){
                        nameTextView.setText("サファイヤ");
                    }else if(map.get("dia_kind").equals("dia5")){
                        nameTextView.setText("ルビー");
                    }else if(map.get("dia_kind").equals("dia6")){
                        nameTextView.setText("大きいダイヤ");
                    }else if(map.get("dia_kind").equals("dia7")){
                        nameTextView.setText("もっと大きいダイヤ");
                    }else if(map.get("dia_kind").equals("dia8")){
                        nameTextView.setText("プラチナダイヤ");
                    }else if(map.get("dia_kind").equals("dia9")){
                        nameTextView.setText("ハートのダイヤ");
                    }else if(map.get("dia_kind").equals("dia10")){
                        nameTextView.setText("ハートのダイヤ");
                    }else if(map.get("dia_kind").equals("dia11")){
                        nameTextView.setText("ハートのダイヤ");
                    }

                    // dia_count is parsed as a long and formatted with the default locale's digit
                    // grouping, so 12345 shows as 12,345 where commas group digits.
                    descriptionTextView.setText(NumberFormat.getNumberInstance().format(Long.parseLong(map.get("dia_count").toString())) + "個");
                    return convertView;
                }
            };
            listView.setAdapter(adapter);

            dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {
                    dialog.dismiss();
                    isEvent = false;
                }
            });
            dialog.show();
        }
    };

    View.OnClickListener itemListener = new View.OnClickListener() {
        public void onClick(View v) {
            isEvent = true;
            //使用中アイテム
            final List list = myojiWorldUserData.getIncreaseItemsForDialog();
            // The pattern year/month/day hour:minute formats both the current time in the header
            // and each item's expiry.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            final Dialog dialog = new Dialog(new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme));
            dialog.setContentView(R.layout.mine_item_dialog);
            dialog.setTitle("使用中アイテム");
            ((TextView)dialog.findViewById(R.id.timeTextView)).setText("(" + sdf.format(new Date()) + "現在)");

            ListView listView = (ListView)dialog.findViewById(R.id.listView);
            final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return list.size();
                }
                @Override
                public Object getItem(int position) {
                    return list.get(position);
                }
                @Override
                public long getItemId(int position) {
                    return position;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    convertView = layoutInflater.inflate(R.layout.mine_item_list, null);
                    ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
                    FontFitTextView nameTextView = (FontFitTextView)convertView.findViewById(R.id.nameTextView);
                    FontFitTextView descriptionTextView = (FontFitTextView)convertView.findViewById(R.id.descriptionTextView);

                    Map map = (Map)list.get(position);
                    try {
                        //アイテムの種類ごとの画像フォルダ
                        String folder = "";
                        // Image folder by item_kind: kinds 1, 4, 5 and 6 have their own folders, 2
                        // and 3 share item/2/, and any other kind leaves the folder empty, so the
                        // path is just the image name. A failure leaves the row without an image.
                        if(map.get("item_kind").toString().equals("1")){
                            folder = "item/1/";
                        }else if(map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")){
                            folder = "item/2/";
                        }else if(map.get("item_kind").toString().equals("4")){
                            folder = "item/4/";
                        }else if(map.get("item_kind").toString().equals("5")){
                            folder = "item/5/";
                        }else if(map.get("item_kind").toString().equals("6")){
                            folder = "item/6/";
                        }
                        InputStream _itemStream = getResources().getAssets().open(folder + map.get("item_image").toString());
                        Bitmap _itemBitmap = BitmapFactory.decodeStream(_itemStream);
                        imageView.setImageBitmap(new SoftReference<Bitmap>(_itemBitmap).get());
                        _itemStream.close();
                    }catch(Exception ex){
                    }

                    //有効期限
                    long limit = (long) Double.parseDouble(map.get("item_from").toString()) + (long) Double.parseDouble(map.get("item_effect_time").toString()) * 1000L;
                    // limit adds item_from, read as milliseconds, to item_effect_time, read as
                    // seconds; both are parsed as doubles and truncated. item_from 1,000,000 with
                    // 86400 seconds gives 87,400,000 ms.
                    Date limitDate = new Date(limit);
                    nameTextView.setText(map.get("item_name").toString() + " (" + sdf.format(limitDate) + "まで有効)");
                    // Whole days left, truncated toward zero: 4.9 days gives 4, and an expired
                    // item gives 0 or a negative number.
                    int remainingDays = (int) ((limit - new Date().getTime()) / 24 / 60 / 60 / 1000);
                    // Item 33, the one bought for the second mine, turns red when fewer than 5
                    // whole days remain.
                    if(Integer.parseInt(map.get("item_id").toString()) == 33 && remainingDays < 5){
                        nameTextView.setTextColor(Color.RED);
                    }
                    descriptionTextView.setText(map.get("item_text").toString());
                    return convertView;
                }
            };
            listView.setAdapter(adapter);

            dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {
                    dialog.dismiss();
                    isEvent = false;
                }
            });
            dialog.show();
        }
    };

    View.OnClickListener backTitleListener = new View.OnClickListener() {
        public void onClick(View v) {
            ContextThemeWrapper objContextThemeWrapper = new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme);
            // OK goes to the title screen and finishes this one; cancel leaves the user on this
            // screen.
            new AlertDialog.Builder(objContextThemeWrapper).setTitle("タイトル画面").setMessage("タイトル画面に戻ります。よろしいですか？").setNegativeButton("キャンセル", null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(MineActivity.this, TopActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        }
    };

    View.OnClickListener menuMainListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Choices map by index: 0 owned items, 1 shop, 2 exchange and 3 finance records.
            // Entries 0, 2 and 3 pass goTo set to mine.
            final CharSequence[] items = {"所有アイテム", "アイテム購入", "交換", "村の財政記録"};
            ContextThemeWrapper objContextThemeWrapper = new ContextThemeWrapper(MineActivity.this, R.style.MyDialogTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(objContextThemeWrapper);
            builder.setTitle("アイテム").setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancels the tick before any choice. The fields are not nulled here, so
                    // onDestroy cancels them again, which Timer and TimerTask both allow.
                    if(mTimer != null){
                        mTimer.cancel();
                    }
                    if(which == 0){
                        Intent intent = new Intent(MineActivity.this, ItemOwnActivity.class);
                        intent.putExtra("goTo", "mine");
                        startActivity(intent);
                        finish();
                    }else if(which == 1){
                        Intent intent = new Intent(MineActivity.this, ItemMineActivity.class);
                        startActivity(intent);
                        finish();
                    }else if(which == 2){
                        Intent intent = new Intent(MineActivity.this, ItemChangeActivity.class);
                        intent.putExtra("goTo", "mine");
                        startActivity(intent);
                        finish();
                    }else if(which == 3){
                        Intent intent = new Intent(MineActivity.this, DiaHistoryActivity.class);
                        intent.putExtra("goTo", "mine");
                        startActivity(intent);
                        finish();
                    }
                }
            }).setCancelable(true);
            builder.create().show();
        }
    };

    //アイテム表示用の情報
    List<Map> dia;
    /**
     * Active items from the user data, or null; the auto-save thread reassigns it every 3 minutes.
     */
    List increaseItems;
    /**
     * Sum of the percents of item_effect "1" items; the spawn gap is
     * diaSpeed*100/(itemEffect+100).
     */
    double itemEffect;
    /**
     * Sum of the percents of item_effect "31" items. It lowers each kind threshold in update(),
     * which shifts the odds from common kinds toward rarer ones.
     */
    double premiumEffect = 0;
    /**
     * Storage capacity; under 1000, scoring stops once points reach 1000.
     */
    int maxDia;
    /**
     * Slot count; the saved kind string and the dia0 to dia29 flags both assume 30.
     */
    int NUMBER_OF_DIA = 30;

    /**
     * Running point total, loaded in onCreate and saved through IneCrypt after every collection.
     */
    long diaPoints = 0;
    long lastCommingUpTime = 0;
    /**
     * One character per slot: 1 to 9 for dia1 to dia9, A and B for dia10 and dia11; the touch
     * handler's version writes 0 for any other face.
     */
    String diaFace = "";
    /**
     * Used only until onCreate copies the application's value.
     */
    long diaSpeed = 6000;

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Does no work on the Timer thread: posting to mHandler moves update() onto the main
            // thread, where the views and slot maps are changed.
            mHandler.post( new Runnable() {
                public void run() {
                    MineActivity.this.update();
                }
            } );
        }
    }

    /**
     * Called every 100 ms on the main thread. It first shows any slot restored as occupied, then,
     * once the spawn gap since lastCommingUpTime has passed, may spawn one gem into an empty
     * waiting slot and rebuild diaFace.
     */
    void update(){
        // now is read once per tick, and both loops compare against this one value.
        long now = System.currentTimeMillis();
        for (int i = 0; i < NUMBER_OF_DIA; i++) {
            final int index = i;
            // Matches occupied slots that are still waiting. Spawned slots leave waiting in the
            // same step that sets dia, so these are the slots restored as occupied in onCreate.
            if(dia.get(i).get("status").toString().equals("waiting") && dia.get(i).get("dia") != null && (Boolean)dia.get(i).get("dia")){
                // The restored gem takes the current spawn clock as its spawn time.
                dia.get(i).put("commingUpTime", lastCommingUpTime);
                final ImageView diaImage = (ImageView)dia.get(i).get("diaImageView");
                diaImage.setVisibility(View.VISIBLE);
                // Fades the view in over one second; the listener marks the slot appear at the
                // end, which makes it tappable.
                ObjectAnimator alpha = ObjectAnimator.ofFloat(diaImage, "alpha", 0f, 1f);
                alpha.setDuration(1000);
                alpha.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        MineActivity.this.dia.get(index).put("status", "appear");
                    }
                });
                alpha.start();
                // This status is replaced by moving further down in the same call, so the slot
                // cannot be tapped during the fade.
                dia.get(i).put("status", "appear");
                // face is 0..99. Each branch below takes the faces under its threshold, so the
                // gaps between thresholds are the percentages. For example, in the other-spouse
                // table with premiumEffect 0: dia1 20, dia2 to dia5 15 each, dia6 14, dia7 2, then
                // dia9, dia10, dia11 and dia8 1 each.
                int face = (int) (Math.random() * 100);
                // spouseKind "1" uses this first table and any other value the second. With
                // premiumEffect 0 the first gives dia1 20%, dia2 to dia5 15% each, dia6 8, dia7 4,
                // and 2 each for dia9, dia10, dia11 and dia8. With premiumEffect 50 the thresholds
                // drop to 14, 29, 44, 59, 74, 83, 88, 91, 94 and 97, giving dia1 14%, dia6 9, dia7
                // 5 and 3 each for the last four.
                if(settings.getString("spouseKind", "").toString().equals("1")){
                    // face is an int and the threshold a double, so face < 14.0 covers 0 to 13.
                    // With premiumEffect 200 the dia1 threshold is -4, so dia1 can no longer be
                    // drawn.
                    if(face < 20 - (premiumEffect * 12 / 100)){
                        diaImage.setImageBitmap(dia1Bitmap);
                        dia.get(i).put("face", "dia1");
                    }else if(face < 35 - (premiumEffect * 12 / 100)){
                        diaImage.setImageBitmap(dia2Bitmap);
                        dia.get(i).put("face", "dia2");
                    }else if(face < 50 - (premiumEffect * 12 / 100)){
                        diaImage.setImageBitmap(dia3Bitmap);
                        dia.get(i).put("face", "dia3");
                    }else if(face < 65 - (premiumEffect * 12 / 100)){
                        diaImage.setImageBitmap(dia4Bitmap);
                        dia.get(i).put("face", "dia4");
                    }else if(face < 80 - (premiumEffect * 12 / 100)){
                        diaImage.setImageBitmap(dia5Bitmap);
                        dia.get(i).put("face", "dia5");
                    }else if(face < 88 - (premiumEffect * 10 / 100)){
                        diaImage.setImageBitmap(dia6Bitmap);
                        dia.get(i).put("face", "dia6");
                    }else if(face < 92 - (premiumEffect * 8 / 100)){
                        diaImage.setImageBitmap(dia7Bitmap);
                        dia.get(i).put("face", "dia7");
                    }else if(face < 94 - (premiumEffect * 6 / 100)){
                        diaImage.setImageBitmap(dia9Bitmap);
                        dia.get(i).put("face", "dia9");
                    }else if(face < 96 - (premiumEffect * 4 / 100)){
                        diaImage.setImageBitmap(dia10Bitmap);
                        dia.get(i).put("face", "dia10");
                    }else if(face < 98 - (premiumEffect * 2 / 100)){
                        diaImage.setImageBitmap(dia11Bitmap);
                        dia.get(i).put("face", "dia11");
                    }else {
                        diaImage.setImageBitmap(dia8Bitmap);
                        dia.get(i).put("face", "dia8");
                    }
                }else {
                    // In the second table the common kinds' thresholds move half as fast with
                    // premiumEffect: premiumEffect 50 moves dia1's threshold from 20 to 17.
                    if(face < 20 - (premiumEffect * 6 / 100)){
                        diaImage.setImageBitmap(dia1Bitmap);
                        dia.get(i).put("face", "dia1");
                    }else if(face < 35 - (premiumEffect * 6 / 100)){
                        diaImage.setImageBitmap(dia2Bitmap);
                        dia.get(i).put("face", "dia2");
                    }else if(face < 50 - (premiumEffect * 6 / 100)){
                        diaImage.setImageBitmap(dia3Bitmap);
                        dia.get(i).put("face", "dia3");
                    }else if(face < 65 - (premiumEffect * 6 / 100)){
                        diaImage.setImageBitmap(dia4Bitmap);
                        dia.get(i).put("face", "dia4");
                    }else if(face < 80 - (premiumEffect * 6 / 100)){
                        diaImage.setImageBitmap(dia5Bitmap);
                        dia.get(i).put("face", "dia5");
                    }else if(face < 94 - (premiumEffect * 5 / 100)){
                        diaImage.setImageBitmap(dia6Bitmap);
                        dia.get(i).put("face", "dia6");
                    }else if(face < 96 - (premiumEffect * 4 / 100)){
                        diaImage.setImageBitmap(dia7Bitmap);
                        dia.get(i).put("face", "dia7");
                    }else if(face < 97 - (premiumEffect * 3 / 100)){
                        diaImage.setImageBitmap(dia9Bitmap);
                        dia.get(i).put("face", "dia9");
                    }else if(face < 98 - (premiumEffect * 2 / 100)){
                        diaImage.setImageBitmap(dia10Bitmap);
                        dia.get(i).put("face", "dia10");
                    }else if(face < 99 - (premiumEffect * 1 / 100)){
                        diaImage.setImageBitmap(dia11Bitmap);
                        dia.get(i).put("face", "dia11");
                    }else {
                        diaImage.setImageBitmap(dia8Bitmap);
                        dia.get(i).put("face", "dia8");
                    }
                }
                dia.get(i).put("status", "moving");
            }
        }
        // Spawn gate, with a gap of diaSpeed*100/(itemEffect+100) ms. With diaSpeed 6000 and
        // itemEffect 0 a spawn becomes possible 6 s after the last spawn or collection; itemEffect
        // 100 halves that to 3 s.
        if(now > lastCommingUpTime + (long)((diaSpeed * 100) / (itemEffect + 100))){
            for (int i = 0; i < NUMBER_OF_DIA; i++) {
                int index = i;
                // Only empty waiting slots can get a new gem; occupied, fading, tappable and
                // flying slots are skipped.
                if(dia.get(i).get("status").toString().equals("waiting") && (dia.get(i).get("dia") == null || !(Boolean)dia.get(i).get("dia"))){
                    int x = Integer.parseInt(dia.get(i).get("x").toString());
                    int y = Integer.parseInt(dia.get(i).get("y").toString());

                    // Each empty slot gets a 1-in-30 chance in turn, and the first success spawns
                    // a gem and breaks out, so a tick adds at most one gem and lower slots are
                    // tried first. With all 30 slots empty, a tick spawns about 64% of the time.
                    int rand = (int)((Math.random() * 30));
                    if(rand < 1){
                        // A slot that already has a spawn time gets now; a slot with none gets the
                        // clock plus 1500000/(itemEffect+100) ms, which is 15 s at itemEffect 0.
                        if(dia.get(i).get("commingUpTime") != null && Long.parseLong(dia.get(i).get("commingUpTime").toString()) != 0){
                            dia.get(i).put("commingUpTime", now);
                        }else {
                            dia.get(i).put("commingUpTime", lastCommingUpTime + (long) (1500000 / (itemEffect + 100)));
                        }
                        // Moves the spawn clock. If it is within 1700000/(itemEffect+100) ms of
                        // now (17 s at itemEffect 0) it jumps to now; if it is further behind it
                        // advances by only 15 s. The gate then stays open, so a backlog such as
                        // the one-day offset from onCreate refills slots over successive ticks
                        // rather than all at once.
                        if(now < lastCommingUpTime + 1700000 / (itemEffect + 100)){
                            lastCommingUpTime = now;
                        }else {
                            lastCommingUpTime = lastCommingUpTime + (long) (1500000 / (itemEffect + 100));
                        }
                        final ImageView diaImage = (ImageView) dia.get(i).get("diaImageView");
                        diaImage.setVisibility(View.VISIBLE);
                        ObjectAnimator alpha = ObjectAnimator.ofFloat(diaImage, "alpha", 0f, 1f);
                        alpha.setDuration(1000);
                        alpha.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                MineActivity.this.dia.get(index).put("status", "appear");
                            }
                        });
                        alpha.start();
                        // As in the restore branch, this appear is replaced by moving further down
                        // until the fade ends.
                        dia.get(i).put("status", "appear");
                        // The kind is drawn from the same two tables as in the restore branch
                        // above.
                        int face = (int) (Math.random() * 100);
                        if(settings.getString("spouseKind", "").toString().equals("1")){
                            if(face < 20 - (premiumEffect * 12 / 100)){
                                diaImage.setImageBitmap(dia1Bitmap);
                                dia.get(i).put("face", "dia1");
                            }else if(face < 35 - (premiumEffect * 12 / 100)){
                                diaImage.setImageBitmap(dia2Bitmap);
                                dia.get(i).put("face", "dia2");
                            }else if(face < 50 - (premiumEffect * 12 / 100)){
                                diaImage.setImageBitmap(dia3Bitmap);
                                dia.get(i).put("face", "dia3");
                            }else if(face < 65 - (premiumEffect * 12 / 100)){
                                diaImage.setImageBitmap(dia4Bitmap);
                                dia.get(i).put("face", "dia4");
                            }else if(face < 80 - (premiumEffect * 12 / 100)){
                                diaImage.setImageBitmap(dia5Bitmap);
                                dia.get(i).put("face", "dia5");
                            }else if(face < 88 - (premiumEffect * 10 / 100)){
                                diaImage.setImageBitmap(dia6Bitmap);
                                dia.get(i).put("face", "dia6");
                            }else if(face < 92 - (premiumEffect * 8 / 100)){
                                diaImage.setImageBitmap(dia7Bitmap);
                                dia.get(i).put("face", "dia7");
                            }else if(face < 94 - (premiumEffect * 6 / 100)){
                                diaImage.setImageBitmap(dia9Bitmap);
                                dia.get(i).put("face", "dia9");
                            }else if(face < 96 - (premiumEffect * 4 / 100)){
                                diaImage.setImageBitmap(dia10Bitmap);
                                dia.get(i).put("face", "dia10");
                            }else if(face < 98 - (premiumEffect * 2 / 100)){
                                diaImage.setImageBitmap(dia11Bitmap);
                                dia.get(i).put("face", "dia11");
                            }else {
                                diaImage.setImageBitmap(dia8Bitmap);
                                dia.get(i).put("face", "dia8");
                            }
                        }else {
                            if(face < 20 - (premiumEffect * 6 / 100)){
                                diaImage.setImageBitmap(dia1Bitmap);
                                dia.get(i).put("face", "dia1");
                            }else if(face < 35 - (premiumEffect * 6 / 100)){
                                diaImage.setImageBitmap(dia2Bitmap);
                                dia.get(i).put("face", "dia2");
                            }else if(face < 50 - (premiumEffect * 6 / 100)){
                                diaImage.setImageBitmap(dia3Bitmap);
                                dia.get(i).put("face", "dia3");
                            }else if(face < 65 - (premiumEffect * 6 / 100)){
                                diaImage.setImageBitmap(dia4Bitmap);
                                dia.get(i).put("face", "dia4");
                            }else if(face < 80 - (premiumEffect * 6 / 100)){
                                diaImage.setImageBitmap(dia5Bitmap);
                                dia.get(i).put("face", "dia5");
                            }else if(face < 94 - (premiumEffect * 5 / 100)){
                                diaImage.setImageBitmap(dia6Bitmap);
                                dia.get(i).put("face", "dia6");
                            }else if(face < 96 - (premiumEffect * 4 / 100)){
                                diaImage.setImageBitmap(dia7Bitmap);
                                dia.get(i).put("face", "dia7");
                            }else if(face < 97 - (premiumEffect * 3 / 100)){
                                diaImage.setImageBitmap(dia9Bitmap);
                                dia.get(i).put("face", "dia9");
                            }else if(face < 98 - (premiumEffect * 2 / 100)){
                                diaImage.setImageBitmap(dia10Bitmap);
                                dia.get(i).put("face", "dia10");
                            }else if(face < 99 - (premiumEffect * 1 / 100)){
                                diaImage.setImageBitmap(dia11Bitmap);
                                dia.get(i).put("face", "dia11");
                            }else {
                                diaImage.setImageBitmap(dia8Bitmap);
                                dia.get(i).put("face", "dia8");
                            }
                        }
                        dia.get(i).put("status", "moving");
                        // Marking the slot occupied means onPause saves it and this loop does not
                        // pick it again.
                        dia.get(i).put("dia", true);
                        break;
                    }
                }
            }
            //ダイヤの種類を1文字ずつ保存
            diaFace = "";
            // Rebuilt only on ticks that pass the gate. Every face set in this class is one of
            // dia1 to dia11, so the string gets one character per slot, 30 in all, which is the
            // length onCreate checks when reading it back.
            for (int i = 0; i < NUMBER_OF_DIA; i++) {
                if (dia.get(i).get("face").toString().equals("dia1")) {
                    diaFace = diaFace + "1";
                }else if (dia.get(i).get("face").toString().equals("dia2")) {
                    diaFace = diaFace + "2";
                }else if (dia.get(i).get("face").toString().equals("dia3")) {
                    diaFace = diaFace + "3";
                }else if (dia.get(i).get("face").toString().equals("dia4")) {
                    diaFace = diaFace + "4";
                }else if (dia.get(i).get("face").toString().equals("dia5")) {
                    diaFace = diaFace + "5";
                }else if (dia.get(i).get("face").toString().equals("dia6")) {
                    diaFace = diaFace + "6";
                }else if (dia.get(i).get("face").toString().equals("dia7")) {
                    diaFace = diaFace + "7";
                }else if (dia.get(i).get("face").toString().equals("dia8")) {
                    diaFace = diaFace + "8";
                }else if (dia.get(i).get("face").toString().equals("dia9")) {
                    diaFace = diaFace + "9";
                }else if (dia.get(i).get("face").toString().equals("dia10")) {
                    diaFace = diaFace + "A";
                }else if (dia.get(i).get("face").toString().equals("dia11")) {
                    diaFace = diaFace + "B";
                }
            }
            // Only staged here; the commit happens in onPause or in the auto-save task.
            editor.putString("diaFace", diaFace);
        }
    }

    /**
     * Collects gems: any touch-down or drag over a tappable slot sends that gem to the jewel box,
     * so a single swipe can gather several gems.
     */
    private class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float scaledDensity = MineActivity.this.getResources().getDisplayMetrics().scaledDensity;

            switch (event.getAction()) {
                // DOWN and MOVE share one path; UP and other actions do nothing, but true is still
                // returned.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:

                    // These coordinates are relative to the frame, the same space as the slot
                    // margins.
                    int fingerX = (int) event.getX();
                    int fingerY = (int) event.getY();

                    for (int i = 0; i < NUMBER_OF_DIA; i++) {

                        Map map = dia.get(i);
                        // Hit test: the point must lie strictly inside the slot's box of
                        // dia1Bitmap size, and the slot must be appear, so fading or flying gems
                        // are ignored. For a slot at x 100 and a bitmap 40 pixels wide, fingerX
                        // 101 to 139 hits.
                        if(map.get("status").toString().equals("appear") &&
                                Integer.parseInt(map.get("x").toString()) < fingerX && fingerX < Integer.parseInt(map.get("x").toString())+ dia1Bitmap.getWidth() &&
                                Integer.parseInt(map.get("y").toString()) < fingerY && fingerY < Integer.parseInt(map.get("y").toString())+ dia1Bitmap.getHeight()){

                            // Sound errors are caught so the collection still goes on; playback
                            // depends on the music setting, which is "1" by default.
                            try {
                                AudioManager am = (AudioManager)MineActivity.this.getSystemService(AUDIO_SERVICE);
                                am.getRingerMode();
                                if(shortSound != null && settings.getString("music", "1").equals("1")){
                                    shortSound.start();
                                    shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        public void onCompletion(MediaPlayer mp) {
                                        }
                                    });
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            long now = System.currentTimeMillis();
                            // Collecting resets the spawn clock, so the next spawn waits a full
                            // gap from this touch.
                            lastCommingUpTime = now;

                            // damaging stops the slot from matching again during the 500 ms
                            // flight. dia false keeps it from being saved as occupied and lets
                            // update() refill it once it is back to waiting.
                            map.put("status", "damaging");
                            map.put("commingUpTime", System.currentTimeMillis());
                            map.put("dia", false);

                            ImageView jewelBox = (android.widget.ImageView)findViewById(R.id.jewelBoxImageView);

                            // The target x is the jewel box's horizontal centre in its parent's
                            // coordinates, while the target y is its top on the screen; both are
                            // turned into offsets from the slot's own x and y.
                            int toXDelta = jewelBox.getLeft() + jewelBox.getWidth() / 2;
                            int[] location = new int[2];
                            jewelBox.getLocationOnScreen(location);
                            int toYDelta = location[1];

                            ImageView diaImage = (ImageView)map.get("diaImageView");
                            //アニメーション
                            TranslateAnimation translate = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF,
                                    0,
                                    Animation.ABSOLUTE,
                                    toXDelta - Integer.parseInt(map.get("x").toString()),
                                    Animation.ABSOLUTE,
                                    0,
                                    Animation.ABSOLUTE,
                                    toYDelta - Integer.parseInt(map.get("y").toString()));
                            // A TranslateAnimation only draws the view displaced and does not move
                            // its layout, so at the end the view is hidden and its layout is reset
                            // at the slot.
                            translate.setDuration(500);
                            final int index = i;
                            translate.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    final FrameLayout harvestFrameLayout = (FrameLayout)findViewById(R.id.harvestFrameLayout);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Back to waiting: the slot is empty and update() may choose
                                    // it again.
                                    MineActivity.this.dia.get(index).put("status", "waiting");
                                    MineActivity.this.dia.get(index).put("lastCommingUpTime", System.currentTimeMillis());

                                    final ImageView diaImage = (ImageView) MineActivity.this.dia.get(index).get("diaImageView");
                                    // Stays hidden until update() fades a new gem in here.
                                    diaImage.setVisibility(View.INVISIBLE);
                                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                            dia1Bitmap.getWidth(),
                                            dia1Bitmap.getHeight());
                                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                                    // Puts the view's margins back at the slot's x and y, the
                                    // values set in onCreate.
                                    layoutParams.setMargins(Integer.parseInt(MineActivity.this.dia.get(index).get("x").toString()), Integer.parseInt(MineActivity.this.dia.get(index).get("y").toString()), 0, 0);
                                    diaImage.setLayoutParams(layoutParams);

                                    //スコアをセット
                                    if(maxDia < 1000 && diaPoints >= 1000){

                                    }else {
                                        // Points per kind: dia6 10, dia7 20, dia8 100, dia9 to
                                        // dia11 50, any other kind 1. Scoring and the history row
                                        // are skipped while storage is under 1000 and points are
                                        // at least 1000; 999 points can still rise to 1099 with
                                        // one dia8.
                                        if (MineActivity.this.dia.get(index).get("face").toString().equals("dia6")) {
                                            diaPoints = diaPoints + 10;
                                        } else if (MineActivity.this.dia.get(index).get("face").toString().equals("dia7")) {
                                            diaPoints = diaPoints + 20;
                                        } else if (MineActivity.this.dia.get(index).get("face").toString().equals("dia8")) {
                                            diaPoints = diaPoints + 100;
                                        } else if (MineActivity.this.dia.get(index).get("face").toString().equals("dia9") ||
                                                MineActivity.this.dia.get(index).get("face").toString().equals("dia10") ||
                                                MineActivity.this.dia.get(index).get("face").toString().equals("dia11")) {
                                            diaPoints = diaPoints + 50;
                                        } else {
                                            diaPoints = diaPoints + 1;
                                        }
                                        // Each scored gem adds a history row for its kind, and the
                                        // history dialog shows totals per kind.
                                        myojiWorldUserData.insertDiaHistory(MineActivity.this.dia.get(index).get("face").toString());
                                    }
                                    // The face goes back to dia1, so an empty slot is encoded as 1
                                    // in the kind string.
                                    MineActivity.this.dia.get(index).put("face", "dia1");
                                    ((TextView)MineActivity.this.findViewById(R.id.diaTextView)).setText(diaPoints + "\nダイヤ");
                                    // Points are saved after every collection, not only on pause.
                                    IneCrypt.setInePointsHarvest(MineActivity.this, diaPoints);

                                    // Same encoding as in update(), except that a face outside
                                    // dia1 to dia11 gives 0; the result is staged with putString
                                    // and committed later.
                                    String temp = "";
                                    for (int i = 0; i < NUMBER_OF_DIA; i++) {
                                        if (MineActivity.this.dia.get(i).get("face").toString().equals("dia1")) {
                                            temp = temp + "1";
                                        }else if (MineActivity.this.dia.get(i).get("face").toString().equals("dia2")) {
                                            temp = temp + "2";
                                        }else if (MineActivity.this.dia.get(i).get("face").toString().equals("dia3")) {
                                            temp = temp + "3";
                                        }else if (MineActivity.this.dia.get(i).get("face").toString().equals("dia4")) {
                                            temp = temp + "4";
                                        }else if (MineActivity.this.dia.get(i).get("face").toString().equals("dia5")) {
                                            temp = temp + "5";
                                        }else if (MineActivity.this.dia.get(i).get("face").toString().equals("dia6")) {
                                            temp = temp + "6";
                                        }else if (MineActivity.this.dia.get(i).get("face").toString().equals("dia7")) {
                                            temp = temp + "7";
                                        }else if (MineActivity.this.dia.get(i).get("face").toString().equals("dia8")) {
                                            temp = temp + "8";
                                        }else if (MineActivity.this.dia.get(i).get("face").toString().equals("dia9")) {
                                            temp = temp + "9";
                                        }else if (MineActivity.this.dia.get(i).get("face").toString().equals("dia10")) {
                                            temp = temp + "A";
                                        }else if (MineActivity.this.dia.get(i).get("face").toString().equals("dia11")) {
                                            temp = temp + "B";
                                        }else {
                                            temp = temp + "0";
                                        }
                                    }
                                    editor.putString("diaFace", temp);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            diaImage.startAnimation(translate);
                        }
                    }
            }
            // Returning true consumes the touch, so MOVE events keep arriving and swipes can
            // collect gems.
            return true;
        }

    }
}
