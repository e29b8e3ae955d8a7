/*
 * Shows the app name and the version name read from the package manager, with a close button that
 * finishes the screen. Background music starts on each resume and a stop is requested on each
 * pause.
 */
package net.obdefen.myojiWorld;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * このアプリについて: アプリの名前とバージョン
 */
public class AboutActivity extends TemplateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Stays empty if the package lookup fails, so the label then shows only "バージョン " with
		// nothing after it.
		String version = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView)findViewById(R.id.titleTextView)).setText(getText(R.string.app_name));
		((TextView)findViewById(R.id.versionTextView)).setText("バージョン " + version);

		Button closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* BGMを再生します */
		BgmManager.getInstance(this).playSound(R.raw.kaze_ni_yurarete);
	}

	@Override
	protected void onPause() {
		super.onPause();
		/* BGMを停止します* */
		BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}
}
