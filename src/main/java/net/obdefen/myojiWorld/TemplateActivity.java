/*
 * Base activity for the game's screens. It prepares shared preferences and an editor, makes the
 * window full screen and untitled, routes volume keys to the music stream, and covers the screen
 * with a non-cancelable notice when the application status is "8". On each start it swaps in a
 * freshly sized banner ad and loads it, then pauses, resumes and destroys the banner along with
 * the activity. It also reports button link clicks to the server in the background, keeping a
 * click locally when it cannot be sent, and offers helpers for clearing view drawables and reading
 * numeric preferences.
 */
package net.obdefen.myojiWorld;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TemplateActivity extends FragmentActivity {

    /**
     * Opened in onCreate and public, so subclasses share the same preference file and editor.
     * Changes made through editor still need commit or apply to take effect.
     */
    public SharedPreferences settings;
    public SharedPreferences.Editor editor;


    //広告
    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before any content is set, so subclasses have to call
        // setContentView only after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        editor = settings.edit();


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The dialog has no buttons and cannot be cancelled by touch or back. With status "8" it
        // stays over the screen for as long as the activity is shown.
        if(((MyojiWorldApplication) getApplication()).status.equals("8")){
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("お知らせ");
            progressDialog.setMessage("利用規約に反する行為が確認されたため、このアカウントは凍結されています。\n詳細は問い合わせ窓口よりご連絡くださいませ。");

            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Every id gets the same empty dialog in the app's dialog theme.
        Dialog dialog = new Dialog(TemplateActivity.this, R.style.MyDialogTheme);

        return dialog;
    }


    //広告設定 superでそのActivityのViewがセットされてからIdでAdViewを取得し、広告のロードを行う
    @Override
    protected void onStart(){
        super.onStart();
        // adView is null when the current layout has no view with this id, and then no ad is
        // requested.
        adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            // 広告リクエストを作成
            Bundle extras = new Bundle();
            // The collapsible extra is added only when the application flag is on and this screen
            // is one of the five listed classes. Other screens send an empty extras bundle.
            if (((MyojiWorldApplication) getApplication()).showCollapsibleBanner
                    && (this instanceof VillageDetailActivity
                    || this instanceof AroundPrefectureActivity
                    || this instanceof AroundPrefectureSelectActivity
                    || this instanceof WorldActivity
                    || this instanceof ResidentListActivity)){
                extras.putString("collapsible", "bottom");

            }

            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

            // The layout's AdView is replaced by a new one with the same id in the same parent, so
            // the unit id and the adaptive size can be set in code before loading, and the next
            // start finds the live banner again. addView appends, so the banner ends up as the
            // parent's last child.
            ViewGroup parent = (ViewGroup) adView.getParent();
            parent.removeView(adView);
            adView = new AdView(this);
            adView.setId(R.id.adView);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdSize adSize = getAdSize();
            adView. setAdSize(adSize);
            parent.addView(adView);

            adView.loadAd(adRequest);
        }
    }



    @Override
    protected void onPause() {
        // The banner is paused and destroyed before super, while the activity is still fully
        // valid. Resume runs after super.
        if(adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Returns false at once without waiting for the report. The work runs on the thread pool
     * executor, so several clicks can be reported in parallel.
     */
    public boolean buttonLinkClick(final String buttonName){
        // 非同期処理を別スレッドで実行する
        new AsyncTask<Void, Void, Void>() {
            String result = "";
            // Set once the click is stored locally here, so it is not stored again after.
            boolean stored = false;
            // Read when the task is built, so both the sent date and any locally stored date are
            // the click's date, not the finish time.
            Calendar cal = Calendar.getInstance();

            // 処理前に呼ばれる(UIスレッド)
            @Override
            protected void onPreExecute() {

            }

            // バックグラウンドで実行する処理を記述
            @Override
            protected Void doInBackground(Void... params) {

                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // With no active connection, the click is stored locally right away and no request
                // is made.
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    // Calendar months are zero-based, hence the +1. Parts are not zero-padded, so
                    // a single-digit month or day comes out as one digit.
                    result = buttonLinkAccessUpdate(buttonName, cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE));
                } else {//ネットワークがつながっていないとき
                    MyojiWorldUserData myojiWorldUserData = MyojiWorldUserData.getInstance(TemplateActivity.this, getResources().getAssets());
                    myojiWorldUserData.insertButtonLinkAccessTemp(buttonName, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
                    stored = true;
                }

                return null;
            }

            // 処理終了後に呼ばれる(UIスレッド)
            @Override
            protected void onPostExecute(Void result) {
                // Only an exact "success" body counts as sent. A null from a failed request or any
                // other body is stored locally, unless the click was already stored offline.
                if (this.result != null && this.result.equals("success")) {

                } else if (!stored) {//送信に成功しなかったとき
                    MyojiWorldUserData myojiWorldUserData = MyojiWorldUserData.getInstance(TemplateActivity.this, getResources().getAssets());
                    myojiWorldUserData.insertButtonLinkAccessTemp(buttonName, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return false;
    }

    /**
     * Sends one GET with appName, buttonName and accessDate as UTF-8 form-encoded query
     * parameters. It returns the response body when the status is 200. Any other status or any
     * exception returns null, which buttonLinkClick treats as not sent.
     */
    public String buttonLinkAccessUpdate(String buttonName, String accessDate) {
        //更新実行
        String urlStr = "https://" + getText(R.string.serverUrl) + "/mapp/buttonLinkAccessUpdate.htm?";

        HttpGet httpRequest = null;
        HttpResponse httpResponse = null;
        String ret = null;

        try {

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("appName", "namaeLabor"));
            params.add(new BasicNameValuePair("buttonName", buttonName));
            params.add(new BasicNameValuePair("accessDate", accessDate));
            String strParams = URLEncodedUtils.format(params, "UTF-8");

            httpRequest = new HttpGet(urlStr + strParams);
            // Context Headerの設定
            httpRequest.setHeader("ClientName", "myojiAndroid");


            CloseableHttpClient httpClient;
            httpClient = HttpClients.createDefault();
            // execute blocks until the server replies, so this must run off the UI thread, as
            // buttonLinkClick does.
            httpResponse = httpClient.execute(httpRequest);

            // レスポンスが正常かどうか
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            } else {
                // A non-200 status is turned into an exception so it reaches the same null return
                // as network errors.
                throw new Exception("");
            }
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * 画像表示解除を行う（ゴミ除去）
     * */
    public static final void cleanupView(View view){
        // Walks the view and all its descendants depth-first, dropping image, progress, thumb and
        // background drawables so the views no longer hold them. A null view is skipped. An
        // exception is printed and ends only the current call's branch, since each recursive call
        // has its own try.
        try{
            if(view != null){
                if(view instanceof ImageButton){

                    ImageButton imageButton = (ImageButton)view;
                    imageButton.setImageDrawable(null);

                }else if(view instanceof ImageView){

                    ImageView imageView = (ImageView)view;
                    imageView.setImageDrawable(null);

                }else if(view instanceof SeekBar){

                    SeekBar seekBar = (SeekBar)view;
                    seekBar.setProgressDrawable(null);
                    seekBar.setThumb(null);

                }
                // Backgrounds are cleared for every view type, including the image, seek bar and
                // group cases above.
                view.setBackgroundDrawable(null);
                if(view instanceof ViewGroup){
                    ViewGroup viewGroup = (ViewGroup)view;
                    int count = viewGroup.getChildCount();
                    // Each child goes through the same method, so nested groups are cleared to any
                    // depth.
                    for(int i = 0; i < count; i++){
                        cleanupView(viewGroup.getChildAt(i));
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // long以外の形式で保存された値もlongとして読み出す
    public long convertSharedPreferences(String key, long value) {
        // getLong throws ClassCastException when the key holds another type. Then a stored string
        // is parsed as a double and truncated, so "12.9" gives 12. If the key holds neither a long
        // nor a string, the second read fails too and the passed value is returned. An absent key
        // gives 0, and a non-numeric string throws NumberFormatException out of the method.
        try {
            value = settings.getLong(key, 0);
        } catch (ClassCastException e) {
            try {
                value = (long) Double.parseDouble(settings.getString(key, "0"));
            } catch (ClassCastException ee) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * バナーのサイズ
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density give the width in dp. For example, 1080 px at density 3.0
        // gives 360.
        int adWidth = (int) (widthPixels / density);

        // The banner height is chosen for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true lets the menu be shown, though no items are added here.
        return true;
    }

}
