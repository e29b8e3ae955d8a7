/*
 * Lists the how-to-use topics. Choosing a row opens HowToUseActivity with that row's heading name.
 * If the screen is started fresh with a "name" extra, it forwards straight to that heading and
 * finishes without showing the list.
 */
package net.obdefen.myojiWorld;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * ゲーム外の遊び方の目次。項目を選ぶと、遊び方ページ(HowToUseActivity)のその見出しを開く。
 */
public class HowToUseTopActivity extends TemplateActivity {
	// 項目名と、遊び方ページの見出し(HowToUseActivityの"name")
	private static final String[] TITLES = {"遊び方", "データ引き継ぎ方法"};
	/**
	 * Matched to TITLES by index. A null entry opens the page without a heading extra.
	 */
	private static final String[] NAMES = {null, "faq_restore"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 見出しの指定(設定のFAQ)があれば、そのページを直接開く
		if ((savedInstanceState == null || savedInstanceState.isEmpty()) && getIntent().getExtras() != null && getIntent().getExtras().getString("name") != null) {
			openHowToUse(getIntent().getExtras().getString("name"));
			finish();
			return;
		}
		setContentView(R.layout.howtouse_top);

		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, TITLES));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openHowToUse(NAMES[position]);
			}
		});

		Button closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void openHowToUse(String name) {
		Intent intent = new Intent(HowToUseTopActivity.this, HowToUseActivity.class);
		// The extra is added only for a real heading, so the first topic opens HowToUseActivity
		// without one.
		if (name != null) {
			intent.putExtra("name", name);
		}
		startActivity(intent);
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
