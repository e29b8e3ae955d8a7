/*
 * Shows which type of spouse the player got, chosen from the "spouseKind" preference and shown
 * with the family name from "myoji". It swaps in a woman's picture when "sex" is "0". The next
 * button opens GameStart2Activity and closes this screen. Back is disabled, and the music follows
 * resume and pause.
 */
package net.obdefen.myojiWorld;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class GameStartActivity extends TemplateActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_start);
        
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		//キャラ種別をセット
        String characterName = "";
        // "1" to "3" select the first three types. Any other value, including a missing key that
        // reads as "", falls to the fourth type.
        if (prefs.getString("spouseKind", "").equals("1")) {
        	characterName = "働き者系";
        } else if (prefs.getString("spouseKind", "").equals("2")) {
        	characterName = "子沢山系";
        } else if (prefs.getString("spouseKind", "").equals("3")) {
        	characterName = "頭脳系";
        } else {
        	characterName = "財テク系";
        }
        
		TextView messageTextView = (TextView)findViewById(R.id.messageTextView);
		messageTextView.setText(prefs.getString("myoji","") + "さんは\n" + characterName + "の伴侶を得ました！");
		// A missing "sex" key reads as "" here and keeps the picture set in the layout, so only
		// "0" switches to the woman picture.
		if (prefs.getString("sex", "").equals("0")) {
			ImageView imageView = (ImageView)findViewById(R.id.imageView);
			imageView.setImageResource(R.drawable.woman100);
		}
		
		//次へボタンが押下された
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		
    }
    
    //バックキー無効
    public void onBackPressed() {
    }
    
    @Override
    protected void onResume() {
        super.onResume();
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
	
	//次へボタンが押下された
	View.OnClickListener nextListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			//初期配置ページへ
			Intent intent = new Intent(GameStartActivity.this, GameStart2Activity.class);
			startActivity(intent);
			// finish drops this screen, so back from the next screen cannot return to it.
			finish();
		}
	};
	
}
