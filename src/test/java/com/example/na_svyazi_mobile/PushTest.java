/*
 * Checks the push path. A fake push server delivers data, the Firebase messaging service runs on
 * the delivered intent, and the wake it sends to the call-watch service is returned for
 * inspection. Message pushes show a notification only while the activity is paused, and not again
 * for a message id already seen. The second test follows the push token from sync through
 * registration with the API server, a refresh when the access token has expired, and a recorded
 * failure once the server is stopped.
 */
package com.example.na_svyazi_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import app.push.MessageNotifier;
import com.google.firebase.messaging.PushServer;
import host.AndroidHost;
import host.ApiServer;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    final AndroidHost host = new AndroidHost();
    final SharedPreferences prefs = host.app.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE);
    final NotificationManager nm = host.app.getSystemService(NotificationManager.class);

    /** The push server delivers; the service runs as Android starts it; returns the wake it sent. */
    Intent push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Alternating keys and values become the push data map.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        PushServer.send(host.app, data);
        // The first started service is the delivered message, and the next one after startCommand
        // is the wake.
        Intent delivered = shadowOf(host.app).getNextStartedService();
        Robolectric.buildService(NaSvyaziFirebaseMessagingService.class, delivered).create().startCommand(0, 1);
        return shadowOf(host.app).getNextStartedService();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to ten seconds of real time without idling the looper, since the awaited work
        // runs on worker threads.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void messageCreatedNotifiesInTheBackgroundAndAlwaysWakes() {
        host.launch(null);
        // In the foreground a message push shows nothing and only wakes the watch service, passing
        // the message id on.
        Intent wake = push("type", "message.created", "conversationId", "c1", "messageId", "m1");
        assertEquals("com.example.na_svyazi_mobile.CALL_WATCH_FCM_WAKE", wake.getAction());
        assertEquals("m1", wake.getStringExtra("messageId"));
        assertEquals(0, nm.getActiveNotifications().length);

        host.activity.pause();
        host.settle();
        // A blank title falls back to the app name, and a missing body to a generic new-message
        // text. The conversation is added to the stored set.
        push("type", "message.created", "conversationId", "c1", "messageId", "m2", "title", " ");
        StatusBarNotification[] shown = nm.getActiveNotifications();
        assertEquals(1, shown.length);
        assertEquals("direct_message", shown[0].getTag());
        assertEquals(MessageNotifier.notificationId("c1"), shown[0].getId());
        Notification n = shown[0].getNotification();
        assertEquals("На связи", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Новое сообщение", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(prefs.getStringSet("direct_message_notification_conversations", null).contains("c1"));

        nm.cancelAll();
        // The same message id again, even with a title, is not shown a second time.
        push("type", "message.created", "conversationId", "c1", "messageId", "m2", "title", "Anna");
        assertEquals(0, nm.getActiveNotifications().length);
        push("type", "message.created", "conversationId", "c2", "messageId", "m3", "title", "Anna", "body", "hi");
        Notification second = nm.getActiveNotifications()[0].getNotification();
        assertEquals("Anna", second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hi", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        nm.cancelAll();
        // A call event sent under the event key passes its session id on the wake and records its
        // type and wake time, with no notification.
        wake = push("event", "call.ended", "sessionId", "s1");
        assertEquals("s1", wake.getStringExtra("sessionId"));
        assertEquals("call.ended", prefs.getString("last_fcm_message_type", null));
        assertTrue(prefs.getLong("last_fcm_wake_at", 0) > 0);
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void tokensAreFetchedOnSyncAndRegisteredWhenNew() throws Exception {
        ApiServer server = new ApiServer();
        server.start();
        String[] tokens = server.addUser("me");
        host.launch(null);
        BinaryMessenger dart = host.activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.invoke("na_svyazi/call_watch", "sync",
            Map.of("apiBaseUrl", server.baseUrl(), "accessToken", tokens[0], "refreshToken", tokens[1]));
        host.settle();
        // Sync fetches a push token and registers it. The wait also requires exactly one /watch
        // request, so the first poll has happened before the assertions.
        await(() -> prefs.getInt("fcm_token_register_status", 0) == 200 && server.count("/watch") == 1);
        host.settle();
        String first = prefs.getString("fcm_token", null);
        // The server ties the registered token to the signed-in user.
        assertEquals("me", server.pushTokens().get(first));
        Map<?, ?> diagnostics = (Map<?, ?>) dart.invoke("na_svyazi/call_watch", "getDiagnostics", null).value;
        assertEquals(true, diagnostics.get("firebaseConfigured"));
        assertEquals(first.substring(first.length() - 8), diagnostics.get("fcmTokenSuffix"));
        assertTrue((Long) diagnostics.get("lastTokenRegisteredAt") > 0);

        // a new token while the access token has expired: one refresh, then registered
        server.expireAccessToken("me");
        // A renewed token is stored at once, then registered after exactly one /auth/refresh.
        PushServer.newToken(host.app, "fcm-renewed");
        host.settle();
        assertEquals("fcm-renewed", prefs.getString("fcm_token", null));
        await(() -> server.pushTokens().containsKey("fcm-renewed"));
        assertEquals(1, server.count("/auth/refresh"));

        // the server is gone: the failure is recorded
        server.stop();
        PushServer.newToken(host.app, "fcm-unsent");
        host.settle();
        // With the server stopped, an error message is stored and the stored status is 0.
        await(() -> prefs.getString("fcm_token_register_error", null) != null);
        assertEquals(0, prefs.getInt("fcm_token_register_status", -1));
    }
}
