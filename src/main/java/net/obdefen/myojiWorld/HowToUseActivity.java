/*
 * Displays the online usage guide in a WebView, optionally scrolled to an anchor passed by the
 * caller, and sends every http link to an external app instead of navigating inside the view. The
 * bottom menu image buttons are wired to shared menu listeners.
 */
package net.obdefen.myojiWorld;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class HowToUseActivity extends TemplateGameMainActivity {
	/**
	 * Anchor fragment appended to the guide URL; stays empty when no name was supplied.
	 */
	String name = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howtouse);

		// Read only on a fresh start with a "name" extra; e.g. "bbs" becomes "#bbs".
		if((savedInstanceState == null || savedInstanceState.isEmpty()) && getIntent().getExtras() != null && getIntent().getExtras().getString("name") != null){
			name = "#" + getIntent().getExtras().getString("name");
		}

		WebView webView = (WebView) findViewById(R.id.howToUseWebView);
		// Clearing including disk files makes the page load fresh each time.
		webView.clearCache(true);
		webView.loadUrl("https://www.help-site.example/howToUseAndroid/myojiWorld/howToUse.html" + this.name);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true here and below stops the WebView loading anything itself; links
				// without "http" are simply ignored.
				if(url==null) return true;
				// Links are opened in an external app instead of the WebView
				if(url.contains("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}
				return true;
			}
		});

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

}
