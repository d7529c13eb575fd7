/*
 * Covers incoming calls that the watch service finds by polling the fake API server after the app
 * has gone to the background. When the shadow Telecom takes a call, tests drive the resulting
 * NativeCallConnection through answer, reject, disconnect and abort and check the state the server
 * records. When it does not, they tap the actions of the ringing notification instead. Pending
 * calls handed to the app are read back over the call_watch channel.
 */
package com.example.na_svyazi_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import app.callchannel.NativeCallConnection;
import host.AndroidHost;
import host.ApiServer;
import host.Telecom;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Telecom.class)
public class NativeCallTest {
    final AndroidHost host = new AndroidHost();
    final ApiServer server = new ApiServer();

    @Before
    public void signInAndLeave() throws Exception {
        // connections is static, so entries from an earlier test would remain without this clear.
        NativeCallConnectionService.connections.clear();
        server.start();
        String[] tokens = server.addUser("me");
        host.launch(null);
        // Signs in without a current user id, then pauses so the app is in the background when
        // calls arrive.
        call("sync", Map.of("apiBaseUrl", server.baseUrl(), "accessToken", tokens[0], "refreshToken", tokens[1]));
        host.activity.pause();
        host.settle();
    }

    @After
    public void stop() {
        server.stop();
    }

    Object call(String method, Map<String, Object> args) {
        // Returns only the reply value, after settling so work posted by the handler has run.
        Object value = host.activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger()
            .invoke("na_svyazi/call_watch", method, args).value;
        host.settle();
        return value;
    }

    /** Lets the watch service poll (fake time on the main looper, real time for its worker). */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 passes, which is ten seconds of real time and a hundred seconds of fake
        // looper time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The server places a call; the watch service hands it to Telecom, which takes it. */
    NativeCallConnection ring(String title) throws InterruptedException {
        shadowOf(host.app.getSystemService(TelecomManager.class)).setCallRequestMode(CallRequestMode.ALLOW_ALL);
        String sessionId = server.placeCall("me", title, "audio");
        // The connection shows up in the static map once a poll has handed the call to Telecom.
        await(() -> NativeCallConnectionService.connections.containsKey(sessionId));
        NativeCallConnection connection = (NativeCallConnection) NativeCallConnectionService.connections.get(sessionId);
        assertEquals(Connection.STATE_RINGING, connection.getState());
        return connection;
    }

    /** Real time only: the missed-call timer on the main looper must not decline instead. */
    void awaitState(String sessionId, String state) throws InterruptedException {
        for (int i = 0; i < 400 && !state.equals(server.callState(sessionId)); i++) Thread.sleep(25);
        assertEquals(state, server.callState(sessionId));
    }

    @Test
    public void answeredCallIsAcceptedAndOpensTheApp() throws Exception {
        Map<?, ?> diagnostics = (Map<?, ?>) call("getDiagnostics", null);
        // Diagnostics already report the phone account as registered after setup.
        assertEquals(true, diagnostics.get("phoneAccountRegistered"));

        NativeCallConnection connection = ring("Bob");
        String sessionId = connection.info.sessionId;
        // Answering makes the connection active, the server records accepted, and the activity
        // receives the session id. The pending call carries the answer action and a call-prefixed
        // id, and it is handed out only once.
        connection.onAnswer(0);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        host.settle();
        awaitState(sessionId, "accepted");
        assertEquals(sessionId, host.activity.get().getIntent().getStringExtra("incomingCallSessionId"));
        Map<?, ?> pending = (Map<?, ?>) call("takePendingIncomingCall", null);
        assertEquals("answer", pending.get("action"));
        assertEquals("call-" + sessionId, pending.get("callId"));
        assertNull(call("takePendingIncomingCall", null));

        // hanging up after answering does not decline
        connection.onDisconnect();
        // The connection leaves the map at once. Sleeping 200 ms of real time gives any late
        // status request time to reach the server before the check.
        assertFalse(NativeCallConnectionService.connections.containsKey(sessionId));
        Thread.sleep(200);
        assertEquals("accepted", server.callState(sessionId));
    }

    @Test
    public void rejectedDisconnectedAndAbortedCallsEnd() throws Exception {
        NativeCallConnection rejected = ring("Bob");
        // Rejecting or disconnecting a ringing call declines it on the server. Aborting removes
        // the connection without sending any status request.
        rejected.onReject();
        assertEquals(DisconnectCause.REJECTED, rejected.getDisconnectCause().getCode());
        awaitState(rejected.info.sessionId, "declined");
        NativeCallConnection hungUp = ring("Cid");
        hungUp.onDisconnect();
        awaitState(hungUp.info.sessionId, "declined");
        NativeCallConnection aborted = ring("Ann");
        aborted.onAbort();
        assertTrue(NativeCallConnectionService.connections.isEmpty());
        Thread.sleep(200);
        assertEquals(0, server.count("/calls/" + aborted.info.sessionId + "/status"));
    }

    Notification incoming() {
        // Finds notification 4112 whatever its tag.
        for (StatusBarNotification sbn : host.app.getSystemService(NotificationManager.class).getActiveNotifications())
            if (sbn.getId() == 4112) return sbn.getNotification();
        return null;
    }

    /** Where Telecom does not take the call, the watch service's notification rings; taps its action. */
    void tap(String action) throws Exception {
        await(() -> incoming() != null);
        // Sends every action whose title matches; an unknown title sends nothing.
        for (Notification.Action a : incoming().actions) if (a.title.toString().equals(action)) a.actionIntent.send();
        host.settle();
    }

    @Test
    public void notificationActionsDeclineOrAnswer() throws Exception {
        String declined = server.placeCall("me", "Bob", "audio");
        tap("Отклонить");
        awaitState(declined, "declined");
        assertNull(incoming());

        String answered = server.placeCall("me", "Ann", "video");
        // Answering from the notification removes it and leaves a pending answer for the app,
        // while the server still shows the call as ringing.
        tap("Ответить");
        assertNull(incoming());
        Map<?, ?> pending = (Map<?, ?>) call("takePendingIncomingCall", null);
        assertEquals(answered, pending.get("sessionId"));
        assertEquals("answer", pending.get("action"));
        assertEquals("ringing", server.callState(answered));
    }
}
