/*
 * Checks push handling end to end. The app is launched and its first token registration awaited.
 * The manifest must route the FCM messaging event to `MyFcmListenerService`, and the service is
 * then driven directly. A message with a "message" entry posts notification 0 on channel
 * "channelId" that opens `SplashActivity` with `FLAG_ACTIVITY_CLEAR_TOP`. A message without that
 * entry leaves notification 0 unchanged, and a new token is sent to the server and stored under
 * `oldregId`.
 */
package net.obdefen.myojiWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aMessageShowsANotificationThatOpensTheAppAndANewTokenIsSent() throws Exception {
        Context app = Start.launch().getApplication();
        // The title screen registers its token in the background first.
        Start.waitFor(() -> !TitleTest.prefs().getString("oldregId", "").isEmpty());
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Resolving the action through the package manager proves the service is declared for it
        // in the manifest, not just that the class exists.
        assertEquals(MyFcmListenerService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);

        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", "村に旅人が訪れています")));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("channelId", notification.getChannelId());
        assertEquals("お知らせ", manager.getNotificationChannel("channelId").getName().toString());
        assertEquals("世界村を作ろう！", shadowOf(notification).getContentTitle().toString());
        assertEquals("村に旅人が訪れています", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue((opens.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The data map carries no "message" key, and the notification under id 0 keeps the earlier
        // text.
        service.onMessageReceived(new RemoteMessage("sender", Collections.emptyMap()));
        assertEquals("村に旅人が訪れています", shadowOf(shadowOf(manager).getNotification(0)).getContentText().toString());

        // Overwrites the same `oldregId` key the title screen filled at launch, besides sending
        // the token to the server.
        service.onNewToken("token-2");
        assertTrue(GameServer.pushTokens().contains("token-2"));
        assertEquals("token-2", TitleTest.prefs().getString("oldregId", ""));
    }
}
