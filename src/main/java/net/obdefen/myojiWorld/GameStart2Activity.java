/*
 * Shows a local HTML welcome page in a WebView and intercepts the links it follows. Web links open
 * outside the app. A link to main.html shows a welcome dialog, records a 500-dia download bonus,
 * and on OK moves to GovernmentActivity. Back does nothing on this screen, and background music
 * plays only while it is in the foreground.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GameStart2Activity extends TemplateActivity {

    //DBクラス
    MyojiWorldUserData myojiWorldUserData;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_start2);

        //DBクラス取得
        myojiWorldUserData = MyojiWorldUserData.getInstance(GameStart2Activity.this, getResources().getAssets());

        // WebViewインスタンス生成
        final WebView webView = (WebView)findViewById(R.id.webView);

        //JavaScriptを許可
        webView.loadUrl("file:///android_asset/html/gameStart.html");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the URL itself, and false lets it load
            // the page normally.
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // A null URL is treated as handled, so nothing is loaded.
                if (url == null) return true;
                // This check runs first, so any URL containing "http", even one that also names
                // main.html, leaves the app instead of showing the bonus dialog.
                if (url.contains("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    return true;
                } else if (url.contains("main.html")) {
                    // The bonus is recorded right after the dialog is shown, not on OK. The dialog
                    // can't be cancelled and OK leaves this screen, so it is recorded once.
                    new AlertDialog.Builder(new ContextThemeWrapper(GameStart2Activity.this, R.style.MyDialogTheme))
                    .setTitle("世界村を作ろう！へようこそ")
                    .setMessage("ダウンロード特典で500ダイヤをプレゼント！ぜひ村作りを楽しんでください。")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //政府画面へ
                            Intent successIntent = new Intent(GameStart2Activity.this, GovernmentActivity.class);
                            startActivity(successIntent);
                            // finish closes this screen, so back from GovernmentActivity cannot
                            // reach the welcome page again.
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show().setCanceledOnTouchOutside(false);
                    //ダイヤ加算
                    myojiWorldUserData.insertDiaUseHistory("3", "ダウンロード特典", "", "dia1.png", 500, 500);
                    return true;
                } else {
                    // Any other URL, such as another local page, is loaded by the WebView itself.
                    return false;
                }
            }
        });
    }

    //バックキー無効
    public void onBackPressed() {
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The music starts on every resume and a stop is requested on every pause, so it plays
        // only while this screen is in front.
        BgmManager.getInstance(this).playSound(R.raw.kaze_ni_yurarete);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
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
    }

}
