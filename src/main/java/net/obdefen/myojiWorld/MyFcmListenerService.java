/*
 * Handles Firebase Cloud Messaging events for the app. A refreshed token is sent to the app server
 * together with the app name, and it is saved in preferences only once the request call has
 * returned without an exception. A data message that carries a "message" value becomes a system
 * notification whose tap opens SplashActivity. The two paths share no state apart from the
 * preferences that the registration step writes.
 */
package net.obdefen.myojiWorld;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyFcmListenerService.class.getSimpleName();

    //今回の送信に使う値
    String appName = "myojiWorld";

    /**
     * トークンの更新を処理します。
     * このコールバックは、新しいトークンが生成されるたびにトリガーされます。
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Called again on every token refresh, so the server is sent each new token.
        sendRegistrationToServer(token);
    }

    /**
     * メッセージの受信を処理します。
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();
        Map data = remoteMessage.getData();

        Log.d(TAG, "from:" + from);
        Log.d(TAG, "data:" + data.toString());

        // Only a payload with "message" is shown. Without it (a notification-only push has empty
        // data) nothing is shown.
        if (data.get("message") != null) {
            sendNotification(data.get("message").toString());
        }
    }

    /**
     * 渡されたメッセージを使ってプッシュ通知を作成します。
     * このメソッドには、独自のバックエンドとの通信は含まれません。
     *
     * @param message FCM message body received.
     */
    private void sendNotification(String message) {

        Intent intent = new Intent(MyFcmListenerService.this, SplashActivity.class);
        // CLEAR_TOP means a SplashActivity already in the task is reused and the activities above
        // it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String title = getResources().getString(R.string.app_name);

        // Request code 0 with an equal intent means every notification shares one PendingIntent;
        // FLAG_IMMUTABLE keeps it unchanged by whoever fires it.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android 8.0 and later a notification is shown only if a channel with this id exists.
        String channelId = "channelId";

        // AutoCancel removes the notification once it is tapped.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(MyFcmListenerService.this, channelId)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.notification_transparent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentText(message)
                .setTicker(title + ":" + message)
                .setContentIntent(pi)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new message replace the notification left by the previous one.
        manager.notify(0, notification.build());
    }

    /**
     * 登録トークンをサーバーに送信します。
     *
     * @param regId The new token.
     */
    private void sendRegistrationToServer(String regId) {

        String GCMURL = "";
        // The scheme prefix comes from the https string resource and is joined to the fixed host
        // and path.
        GCMURL = getText(R.string.https).toString() + "www2.app-server.example/mapp/userPushRegist.htm?";

        try{
            //送信するパラメータ情報
            ArrayList<NameValuePair> postParams = new ArrayList<>();
            //パラメータを設定
            postParams.add(new BasicNameValuePair("regId", regId));
            postParams.add(new BasicNameValuePair("appName", appName));

            Log.v("regId","regId POST!");
            NetworkUtil networkUtil = new NetworkUtil();
            networkUtil.doGetHttp(GCMURL, postParams);

            //preferences値の設定
            SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // These preferences are written only if doGetHttp returned without throwing, so a
            // failed send leaves the previous token and unRegCheck as they were.
            editor.putString("oldregId", regId); //送信したトークンを保存
            editor.putString("unRegCheck", "");  //未登録を解除
            // commit writes synchronously on the service thread and returns whether the save
            // succeeded, a result this code does not check.
            editor.commit();

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
