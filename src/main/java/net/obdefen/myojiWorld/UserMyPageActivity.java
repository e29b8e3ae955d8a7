/*
 * Shows the registration values stored in settings, lets the player change the nickname, and
 * fetches the server user ID in the background. The nickname button saves to settings at once and
 * updates the shown label, and it refuses an empty entry with a message. getApplicationUserId
 * fills the user ID label when the request returns, and treats an ID of 0 as a failure. The music
 * starts on resume and is marked for stopping on pause.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONObject;

/**
 * マイページ: 登録した内容と、サーバーのユーザーID。ニックネームを変更できる
 */
public class UserMyPageActivity extends TemplateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_my_page);

		// 登録内容
		((TextView)findViewById(R.id.myojiTextView)).setText("村の名前 " + settings.getString("myoji", "") + "村");
		((TextView)findViewById(R.id.nicknameTextView)).setText("ニックネーム " + settings.getString("nickname", ""));
		((TextView)findViewById(R.id.sexTextView)).setText("性別 " + (settings.getString("sex", "").equals("0") ? "男性" : "女性"));
		// The prefecture is stored as a numeric string and is empty when unset; for example, "13"
		// looks up prefecture 13.
		String prefectureName = "";
		if (settings.getString("prefecture", "").length() != 0) {
			Map prefecture = MyojiWorldData.getInstance(this, getResources().getAssets()).getAroundPrefecture(Integer.parseInt(settings.getString("prefecture", "")));
			// The name stays empty when the map has no prefecture_name.
			if (prefecture.get("prefecture_name") != null) {
				prefectureName = prefecture.get("prefecture_name").toString();
			}
		}
		((TextView)findViewById(R.id.prefectureTextView)).setText("都道府県 " + prefectureName);
		((TextView)findViewById(R.id.spouseNameTextView)).setText("伴侶の名前 " + settings.getString("spouseName", ""));

		// ニックネームの変更。サーバーへは次のバックアップで送られる
		((EditText)findViewById(R.id.nicknameText)).setText(settings.getString("nickname", ""));
		Button nicknameChangeButton = (Button)findViewById(R.id.nicknameChangeButton);
		nicknameChangeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String nickname = ((EditText)findViewById(R.id.nicknameText)).getText().toString();
				String message;
				// An empty nickname leaves settings untouched and only shows the notice.
				if (nickname.length() == 0) {
					message = "ニックネームは必ず入力してください。";
				} else {
					// commit writes the preference before the label and the dialog are updated.
					editor.putString("nickname", nickname).commit();
					((TextView)findViewById(R.id.nicknameTextView)).setText("ニックネーム " + nickname);
					message = "ニックネームを変更しました。";
				}
				new AlertDialog.Builder(new ContextThemeWrapper(UserMyPageActivity.this, R.style.MyDialogTheme))
						.setTitle("お知らせ")
						.setMessage(message)
						.setNeutralButton("OK", null)
						.show().setCanceledOnTouchOutside(false);
			}
		});

		getApplicationUserId();

		Button closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * ユーザーIDの取得。取得できなければ0
	 */
	private void getApplicationUserId() {
		new AsyncTask<Void, Void, Void>() {
			// 0 means the ID was not obtained, which onPostExecute uses to choose the failure
			// text.
			int userId = 0;

			@Override
			protected Void doInBackground(Void... params) {
				String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiWorldWeb/userMyPageJSON.htm?";
				try {
					ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
					NetworkUtil networkUtil = new NetworkUtil();
					networkUtil.doGetHttp(url, param);
					String result = networkUtil.getData();
					// An empty or "fail" reply skips parsing. A reply without USERID throws inside
					// the try, so userId stays 0.
					if (result != null && result.length() != 0 && !result.equals("fail")) {
						userId = new JSONObject(result).getInt("USERID");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after doInBackground, so the label is set there.
				TextView userIdTextView = (TextView)findViewById(R.id.userIdTextView);
				if (userId != 0) {
					userIdTextView.setText("ユーザーID " + userId);
				} else {
					userIdTextView.setText("ユーザーIDを取得できませんでした");
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
