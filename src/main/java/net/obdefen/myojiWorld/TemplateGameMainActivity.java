/*
 * Gives the game screens shared footer navigation, a helper that reports diamond changes to the
 * server, and control of the title music. Each menu listener starts its target screen and finishes
 * the current one, so moving between screens does not stack them. onResume starts the music and
 * onPause only marks it STOP_REQUESTED. onStop then stops the music only if it is still marked for
 * stopping.
 */
package net.obdefen.myojiWorld;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

import net.obdefen.util.network.NetworkUtil;

/**
 * Base for the in-game screens: the footer menu listeners, the event flag, the record of each
 * diamond change sent to the server, and the title music while a game screen is in front.
 */
public class TemplateGameMainActivity extends TemplateActivity {

    // ダイアログやイベントの表示中か
    boolean isEvent = false;

    // メイン画面へ
    View.OnClickListener menuMainListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // finish() drops this screen, so Back from the target does not come back here; the
            // other menu listeners work the same way.
            startActivity(new Intent(TemplateGameMainActivity.this, VillageActivity.class));
            finish();
        }
    };
    // 村詳細へ
    View.OnClickListener menuVillageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(TemplateGameMainActivity.this, VillageDetailActivity.class));
            finish();
        }
    };
    // ランキングへ
    View.OnClickListener menuRankingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(TemplateGameMainActivity.this, RankingListActivity.class));
            finish();
        }
    };
    // ダイヤチャージへ
    View.OnClickListener menuChargeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(TemplateGameMainActivity.this, ChargeActivity.class));
            finish();
        }
    };
    // 遊び方へ
    View.OnClickListener menuHowToUseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(TemplateGameMainActivity.this, HowToUseActivity.class));
            finish();
        }
    };
    // 掲示板へ
    View.OnClickListener menuBbsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(TemplateGameMainActivity.this, ThreadViewActivity.class));
            finish();
        }
    };

    /**
     * ダイヤ変動記録をサーバーへ送信する。points は変動後の残高、addPoints は増減(使用は負)、
     * kind は種別コード、itemId は対象アイテム(なければ0)。送信は別スレッドで行い、失敗は無視する。
     */
    public void pointRecordsInsert(long points, long addPoints, String kind, int itemId) {
        // The scheme is fixed to https, and the host comes from the serverUrl string resource.
        final String url = "https://" + getText(R.string.serverUrl) + "/myojiWorldWeb/pointRecordsInsert.htm?";
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The uuid is read from settings under the key held in the uuid resource, and is sent
        // empty when none is stored.
        params.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
        params.add(new BasicNameValuePair("points", Long.toString(points)));
        params.add(new BasicNameValuePair("addPoints", Long.toString(addPoints)));
        params.add(new BasicNameValuePair("kind", kind));
        params.add(new BasicNameValuePair("itemId", Integer.toString(itemId)));

        // All parameters are built on the calling thread, so the task only sends the request. The
        // thread pool executor lets it run beside other tasks instead of waiting behind them in
        // the default serial queue.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    new NetworkUtil().doGetHttp(url, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every game screen asks for the same track when it resumes, so moving between them keeps
        // one track going.
        BgmManager.getInstance(this).playSound(R.raw.kaze_ni_yurarete);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only marks the music for stopping, so a game screen that resumes next can keep it
        // playing.
        BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The next game screen sets the mode back to PLAYING in its onResume, so the music stops
        // here only when the app leaves the game screens.
        if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED)
            BgmManager.getInstance(this).playSound(-1);
    }
}
