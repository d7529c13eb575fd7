/*
 * Drives the call-watch background service end to end under Robolectric. Each test signs a user
 * into a fake API server, launches the activity and sends method-channel calls the way the Dart
 * side would. A sync call stores the session and starts one poll. The helpers then wait until the
 * service's active flag drops, advancing the main looper for timers while worker threads run in
 * real time. Assertions read the active notifications by tag and id, the call states and request
 * counts the server records, and the shared preferences file the service writes.
 */
package com.example.na_svyazi_mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;

import app.callchannel.NativeCallConnection;
import app.push.MessageNotifier;

import host.AndroidHost;
import host.ApiServer;
import host.Telecom;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Telecom.class)
public final class CallWatchServiceTest {
    private final ApiServer server = new ApiServer();
    private AndroidHost host;
    private NotificationManager nm;
    private SharedPreferences prefs;
    /**
     * Holds the access token at index 0 and the refresh token at index 1, as sync passes them.
     */
    private String[] tokens;

    @Before
    public void setUp() throws Exception {
        server.start();
        tokens = server.addUser("u1");
        host = new AndroidHost();
        nm = host.app.getSystemService(NotificationManager.class);
        // This is the preferences file that the service and activity write; tests read its keys
        // and seed them directly.
        prefs = host.app.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE);
        host.launch(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends the call through the engine's binary messenger, then settles the host so work posted
     * by the handler has run before the caller asserts.
     */
    private void invoke(String channel, String method, Map<String, Object> args) {
        host.activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().invoke(channel, method, args);
        host.settle();
    }

    // sync starts one poll; returns when it has been applied
    private void sync() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("apiBaseUrl", server.baseUrl());
        args.put("accessToken", tokens[0]);
        args.put("refreshToken", tokens[1]);
        args.put("currentUserId", "u1");
        invoke("na_svyazi/call_watch", "sync", args);
        applied();
    }

    /**
     * A poll counts as applied once the service's active flag is false; settling first runs
     * whatever the sync queued on the main looper.
     */
    private void applied() throws Exception {
        host.settle();
        await(() -> !host.service(CallWatchService.class).active);
    }

    // the next background poll, applied
    private void nextPoll() throws Exception {
        // Five seconds of fake main-looper time is what these tests allow for the service's next
        // scheduled poll to come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        applied();
    }

    // worker threads take real time: run the looper until done
    private void await(BooleanSupplier done) throws Exception {
        // Runs at most 500 passes of 10 ms, so about five seconds of real time, before the final
        // assertion fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Notification shown(String tag, int id) {
        // Matches both id and tag; Objects.equals lets a null tag match notifications posted
        // without one. Returns null when nothing matches.
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == id && Objects.equals(n.getTag(), tag)) {
                return n.getNotification();
            }
        }
        return null;
    }

    private String text(String tag, int id) {
        // Throws a NullPointerException, failing the test, when nothing with that tag and id is
        // shown.
        return String.valueOf(shown(tag, id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void pollHandsIncomingCallToTelecom() throws Exception {
        // ALLOW_ALL lets the shadow Telecom take the incoming call, so the poll hands it over and
        // notification 4112 is not posted.
        shadowOf(host.app.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        String sessionId = server.placeCall("u1", "Анна", "video");
        sync();
        // The connection service keeps its connections in a static map keyed by session id.
        NativeCallConnection connection = (NativeCallConnection) NativeCallConnectionService.connections.get(sessionId);
        assertEquals("Анна", connection.info.title);
        assertNull(shown(null, 4112));
    }

    @Test
    public void missedCallDeclinesAfterRefreshAndPosts4113() throws Exception {
        String sessionId = server.placeCall("u1", "Анна", null);
        sync();
        // Without ALLOW_ALL the call rings as notification 4112; its second action's saved intent
        // carries the session id and the answer action.
        Intent answer = shadowOf(shown(null, 4112).actions[1].actionIntent).getSavedIntent();
        assertEquals(sessionId, answer.getStringExtra("incomingCallSessionId"));
        assertEquals("answer", answer.getStringExtra("incomingCallAction"));
        // With the access token expired, the decline sent when 45 seconds of fake time run out
        // must refresh first: exactly one /auth/refresh is expected, and the stored refresh token
        // must change.
        server.expireAccessToken("u1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        await(() -> "declined".equals(server.callState(sessionId)));
        assertEquals(1, server.count("/auth/refresh"));
        assertNotEquals(tokens[1], prefs.getString("refresh_token", null));
        assertNull(shown(null, 4112));
        assertEquals("Анна", text(null, 4113));
    }

    @Test
    public void cancelFromAppStopsAlertsAndSuppressesCall() throws Exception {
        String sessionId = server.placeCall("u1", "Анна", null);
        sync();
        assertNotNull(shown(null, 4112));
        // Cancelling through the call_audio channel removes the ringing notification at once.
        invoke("na_svyazi/call_audio", "cancelIncomingCallAlert", null);
        assertNull(shown(null, 4112));
        // The call is still ringing on the server, yet a further poll must not post it again.
        sync();
        assertEquals("ringing", server.callState(sessionId));
        assertNull(shown(null, 4112));
    }

    @Test
    public void failedPollRetries() throws Exception {
        server.placeCall("u1", "Анна", null);
        // While the watch request fails, the first poll posts nothing; a retry within four seconds
        // of fake time must show the call.
        server.failWatch(1);
        sync();
        assertNull(shown(null, 4112));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await(() -> shown(null, 4112) != null);
    }

    @Test
    public void messagesNotifyOncePerIdWithUnreadSummary() throws Exception {
        sync();
        // Pausing the activity is what lets message notifications appear; notification 4111 is
        // shown once the poll applies.
        host.activity.pause();
        applied();
        assertNotNull(shown(null, 4111));
        int c1 = MessageNotifier.notificationId("c1");
        int c2 = MessageNotifier.notificationId("c2");
        server.sendMessage("u1", "c1", "Борис", "Привет");
        // Each poll picks up new messages; each conversation gets its own id under the
        // direct_message tag, and notification 4114 carries the unread count.
        nextPoll();
        assertEquals("Привет", text("direct_message", c1));
        assertEquals(1, shown(null, 4114).number);
        // A notification the user dismissed stays dismissed, because the next poll does not post
        // the same message again.
        nm.cancel("direct_message", c1);
        nextPoll();
        assertNull(shown("direct_message", c1));
        server.sendMessage("u1", "c2", "Вера", "Ау");
        nextPoll();
        server.sendMessage("u1", "c1", "Борис", "Ещё");
        nextPoll();
        assertEquals("Ещё", text("direct_message", c1));
        // Three messages are unread by now: two in c1 and one in c2.
        assertEquals(3, shown(null, 4114).number);
        Map<String, Object> args = new HashMap<>();
        args.put("conversationId", "c2");
        // Clearing c2 removes its notification and drops c2 from the stored set of conversations
        // that have notifications.
        invoke("na_svyazi/call_watch", "clearConversationNotifications", args);
        assertNull(shown("direct_message", c2));
        assertEquals(Set.of("c1"), prefs.getStringSet("direct_message_notification_conversations", null));
        // Once everything is read, summary 4114 goes, but the c1 notification stays until the app
        // returns to the foreground; that clears the notification and removes the stored set.
        server.markRead("u1", "c1");
        server.markRead("u1", "c2");
        nextPoll();
        assertNull(shown(null, 4114));
        assertNotNull(shown("direct_message", c1));
        host.activity.resume();
        host.settle();
        assertNull(shown("direct_message", c1));
        assertNull(prefs.getStringSet("direct_message_notification_conversations", null));
    }

    @Test
    public void gateRulesAndNotificationIds() throws Exception {
        // The gate is handed the service as its context, and the test reads the stored ids back
        // from the shared preferences file.
        CallWatchService service = Robolectric.setupService(CallWatchService.class);
        MessageNotifier gate = new MessageNotifier();
        long now = System.currentTimeMillis();
        // Seeded entries map conversation:message to a time in ms. c:old is 7,200,001 ms old, one
        // millisecond past two hours; c:new is one second old; c:bad holds a non-number.
        prefs.edit().putString("notified_message_ids", new JSONObject().put("c:old", now - 7200001)
                .put("c:new", now - 1000).put("c:bad", "x").toString()).commit();
        // An entry older than two hours no longer blocks a notification, while the one-second-old
        // entry does. After these calls the malformed entry is gone and c:old is kept.
        assertTrue(gate.shouldNotify(service, "c", "old"));
        assertFalse(gate.shouldNotify(service, "c", "new"));
        JSONObject stored = new JSONObject(prefs.getString("notified_message_ids", null));
        assertFalse(stored.has("c:bad"));
        assertTrue(stored.has("c:old"));
        // An empty conversation id or message id never notifies.
        assertFalse(gate.shouldNotify(service, "", "m"));
        assertFalse(gate.shouldNotify(service, "c", ""));
        // "a" hashes to 97, and 4114 + 97 = 4211, which fits the 4114 that the masked hash on the
        // next line yields.
        assertEquals(4211, MessageNotifier.notificationId("a"));
        // hashCode Integer.MIN_VALUE: the mask keeps it at the bottom of the range
        assertEquals(4114, MessageNotifier.notificationId("polygenelubricants"));
    }
}
