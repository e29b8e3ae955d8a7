/*
 * Shows a splash layout without a title bar and starts ad SDK initialization. After a one-second
 * delay it opens the top screen and finishes itself, so going back does not return here.
 */
package net.obdefen.myojiWorld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.splash);
		
		Handler handler = new Handler();
		// The runnable runs on this thread's looper after 1000 ms; ad initialization below
		// proceeds on its own, and its completion callback does nothing.
		handler.postDelayed(new splashHandler(), 1 * 1000);
		
		// Google Mobile Ads SDK を初期化
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
		      @Override
		      public void onInitializationComplete(InitializationStatus initializationStatus) {}
		    });

		
	}
	
	class splashHandler implements Runnable {
		public void run() {
			Intent intent = new Intent(getApplication(), TopActivity.class);
			SplashActivity.this.startActivity(intent);
			SplashActivity.this.finish();
		}
	}
}
