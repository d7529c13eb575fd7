/*
 * A background Service that polls the server's /watch endpoint for incoming calls, direct messages
 * and the unread count while the app is off screen. It rings a call through Telecom or, failing
 * that, a full-screen notification. Start intents and this app's broadcasts go through
 * handleAction, which either posts a CallWatchTask poll or stops alerts. pollState fetches a
 * WatchSnapshot, which WatchUpdateTask applies on the main-looper handler. The static request and
 * refreshAccessToken helpers carry the HTTP calls here and in ApiClient and TokenStore, all
 * reading the tokens stored under PREFS. Ringing state lives in activeSessionId and ringTimeout,
 * which ring and WatchUpdateTask set and stopAlerts clears.
 */
package com.example.na_svyazi_mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import app.callchannel.CallWatchTask;
import app.callchannel.DirectMessage;
import app.callchannel.IncomingCall;
import app.callchannel.IncomingCallTask;
import app.callchannel.JsonResponse;
import app.callchannel.NativeCallConnection;
import app.callchannel.WatchSnapshot;
import app.push.MessageNotifier;

import compat.NotificationBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// Watches the server for incoming calls and messages while the app is not on screen.
public final class CallWatchService extends Service {
    /**
     * ApiClient and TokenStore open the same preferences name, so all of them share access_token,
     * refresh_token and api_base_url.
     */
    public static final String PREFS = "na_svyazi_call_watch";
    /**
     * Used whenever api_base_url has not been stored.
     */
    public static final String DEFAULT_BASE_URL = "http://203.0.113.10:3001/api/v1";
    /**
     * handleAction switches only on the text after the last dot, so this prefix matters for the
     * intent filter, not for the switch.
     */
    public static final String ACTION_PREFIX = "com.example.na_svyazi_mobile.";
    public static final int WATCH_NOTIFICATION_ID = 4111;
    /**
     * Cancelled by stopAlerts. The summary uses 4114 and the PendingIntents use request codes 4115
     * to 4120, so none of these collide.
     */
    public static final int INCOMING_NOTIFICATION_ID = 4112;
    public static final String WATCH_CHANNEL_ID = "na_svyazi_call_watch";
    /**
     * The incoming-call fallback notification also uses this message channel.
     */
    public static final String MESSAGE_CHANNEL_ID = "na_svyazi_messages_v60";

    // One gate for the poll and for push messages, so a message notifies once either way.
    public static final MessageNotifier messageGate = new MessageNotifier();

    /**
     * Ring timers and polls are posted here, so they run on the main thread; onDestroy removes all
     * of them at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A session added here is not rung again by WatchUpdateTask, even if the server still reports
     * it.
     */
    public final Set<String> suppressedSessions = new HashSet<>();
    /**
     * Set once in onDestroy. handleAction and WatchUpdateTask check it before doing any work.
     */
    public volatile boolean destroyed;
    // A poll is in flight.
    public volatile boolean active;
    // The call that rings now.
    public String activeSessionId;
    /**
     * The missed-call timer posted by WatchUpdateTask; null when no call rings.
     */
    public Runnable ringTimeout;
    /**
     * The scheduled next poll, kept so that WatchUpdateTask can replace it.
     */
    public Runnable nextPoll;

    /**
     * Broadcasts take the same path as start intents but skip the session check and
     * startForeground in onStartCommand.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleAction(intent.getAction());
        }
    };

    @Override
    public final void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREFIX + "APP_FOREGROUND");
        filter.addAction(ACTION_PREFIX + "CALL_WATCH_CANCEL_INCOMING");
        filter.addAction(ACTION_PREFIX + "CALL_WATCH_STOP_INCOMING_ALERT");
        // The export flag exists from API 33; NOT_EXPORTED keeps broadcasts from other apps out of
        // this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and a missing action is treated as a sync, so
        // either one polls.
        String action = intent == null || intent.getAction() == null
                ? ACTION_PREFIX + "CALL_WATCH_SYNC" : intent.getAction();
        // A foreground start must reach startForeground even when it then stops.
        if (action.equals(ACTION_PREFIX + "APP_BACKGROUND") || action.equals(ACTION_PREFIX + "CALL_WATCH_FCM_WAKE")) {
            // Only these two actions enter the foreground; the others keep the service's current
            // state.
            startForeground(WATCH_NOTIFICATION_ID, buildWatchNotification());
        }
        // Without an access token there is nothing to watch; START_NOT_STICKY keeps the system
        // from restarting the service.
        if (!hasSession()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        handleAction(action);
        // Sticky, so a killed service restarts and polls again with a null intent.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Set first, so handler work that is already queued sees the flag and does nothing.
        destroyed = true;
        unregisterReceiver(receiver);
        stopAlerts(true);
        // A null token removes every callback and message, including ringTimeout and nextPoll.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final void handleAction(String action) {
        if (action == null || destroyed) {
            return;
        }
        // For example, "com.example.na_svyazi_mobile.APP_FOREGROUND" becomes "APP_FOREGROUND"; an
        // action without a dot is used whole, since lastIndexOf gives -1 and the substring starts
        // at 0.
        switch (action.substring(action.lastIndexOf('.') + 1)) {
            case "APP_FOREGROUND":
                // The app is on screen: its own connection takes over until it leaves again.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
                return;
            case "CALL_WATCH_CANCEL_INCOMING":
                // Suppressed before stopAlerts, because stopAlerts(true) clears activeSessionId.
                if (activeSessionId != null) {
                    suppressSession(activeSessionId);
                }
                stopAlerts(true);
                return;
            case "CALL_WATCH_STOP_INCOMING_ALERT":
                // activeSessionId is kept, so the session still counts as ringing and later polls
                // do not ring it again; any Telecom call is left connected.
                stopAlerts(false);
                return;
            default:
                // CALL_WATCH_SYNC, APP_BACKGROUND, CALL_WATCH_FCM_WAKE: poll now.
                handler.post(new CallWatchTask(this, 0));
        }
    }

    public final SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public final boolean hasSession() {
        return prefs().getString("access_token", null) != null;
    }

    public final String baseUrl() {
        String baseUrl = prefs().getString("api_base_url", DEFAULT_BASE_URL);
        // Falls back to the default if a null comes back, so callers always get a base URL.
        return baseUrl == null ? DEFAULT_BASE_URL : baseUrl;
    }

    /** Runs on a worker thread: one GET of /watch, retried once after a token refresh on 401. */
    public final WatchSnapshot pollState() throws IOException, JSONException {
        String token = prefs().getString("access_token", null);
        // A missing session fails like a failed request, so callers handle one IOException path.
        if (token == null) {
            throw new IOException("No session");
        }
        String baseUrl = baseUrl();
        JsonResponse response = request("GET", baseUrl + "/watch", token, null);
        // Refreshed and retried only once; if the refresh fails, the 401 reaches the throw below.
        if (response.statusCode == 401 && refreshAccessToken(baseUrl)) {
            response = request("GET", baseUrl + "/watch", prefs().getString("access_token", null), null);
        }
        if (response.statusCode != 200 || response.body == null) {
            throw new IOException("Watch request failed: " + response.statusCode);
        }
        JSONObject body = response.body;
        IncomingCall call = null;
        JSONObject callJson = body.optJSONObject("incomingCall");
        // An incoming call without a sessionId is treated as no call.
        if (callJson != null && !callJson.optString("sessionId").isEmpty()) {
            call = new IncomingCall(callJson.getString("sessionId"), callJson.optString("conversationId"),
                    callJson.isNull("callId") ? null : callJson.optString("callId"),
                    callJson.optString("title"), callJson.optString("kind", "audio"));
        }
        DirectMessage message = null;
        JSONObject messageJson = body.optJSONObject("directMessage");
        // Missing fields read as empty strings, which WatchUpdateTask replaces with fallback
        // texts.
        if (messageJson != null) {
            message = new DirectMessage(messageJson.optString("conversationId"), messageJson.optString("messageId"),
                    messageJson.optString("title"), messageJson.optString("body"));
        }
        // isNull turns both a missing and an explicit JSON null into Java null; WatchUpdateTask
        // then uses the fallback title.
        String unreadTitle = body.isNull("unreadTitle") ? null : body.optString("unreadTitle");
        // A missing unreadCount reads as 0, which makes WatchUpdateTask cancel the summary.
        return new WatchSnapshot(call, body.optInt("unreadCount", 0), unreadTitle, message);
    }

    /** A failed poll leaves the unread count unknown: the summary goes until a poll succeeds. */
    public final void cancelNotifications() {
        // The same id the unread summary is posted under in WatchUpdateTask.
        getSystemService(NotificationManager.class).cancel(4114);
    }

    public final void suppressSession(String sessionId) {
        suppressedSessions.add(sessionId);
    }

    public final void declineAsync(IncomingCall call) {
        // IncomingCallTask with opcode 0 runs on a new thread, off the main handler.
        new Thread(new IncomingCallTask(this, call, 0)).start();
    }

    public final boolean refreshAccessToken(String baseUrl) {
        return refreshAccessToken(this, baseUrl);
    }

    /**
     * Rings a new call: Telecom takes it through the phone account; where it does not, a
     * full-screen notification opens MainActivity on the call.
     */
    public final void ring(IncomingCall call) {
        // Set before either ringing path, so WatchUpdateTask and stopAlerts see the call as
        // ringing whichever path takes it.
        activeSessionId = call.sessionId;
        Bundle extras = new Bundle();
        extras.putString("incomingCallSessionId", call.sessionId);
        extras.putString("incomingCallConversationId", call.conversationId);
        extras.putString("incomingCallCallId", call.callId);
        extras.putString("incomingCallTitle", call.title);
        extras.putString("incomingCallKind", call.kind);
        boolean taken = false;
        try {
            TelecomManager telecomManager = getSystemService(TelecomManager.class);
            PhoneAccountHandle handle = NativeCallConnectionService.getPhoneAccountHandle(this);
            // isIncomingCallPermitted needs API 26. A refusal or any exception on this path falls
            // through to the notification.
            if (Build.VERSION.SDK_INT >= 26 && telecomManager.isIncomingCallPermitted(handle)) {
                telecomManager.addNewIncomingCall(handle, extras);
                taken = true;
            }
        } catch (Exception e) {
            taken = false;
        }
        if (taken) {
            return;
        }
        NaSvyaziFirebaseMessagingService.ensureMessageChannel(this);
        // Each PendingIntent has its own request code (4118, 4119, 4120). With
        // FLAG_UPDATE_CURRENT, intents that differ only in extras would otherwise share one
        // PendingIntent.
        PendingIntent open = callIntent(extras, null, 4118);
        Notification notification = new NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(call.title)
                .setContentText("video".equals(call.kind) ? "Входящий видеозвонок" : "Входящий звонок")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .addAction(android.R.drawable.sym_call_missed, "Отклонить", callIntent(extras, "decline", 4120))
                .addAction(android.R.drawable.sym_call_incoming, "Ответить", callIntent(extras, "answer", 4119))
                .build();
        // Cancelled by stopAlerts, whether or not endCall is set.
        getSystemService(NotificationManager.class).notify(INCOMING_NOTIFICATION_ID, notification);
    }

    private PendingIntent callIntent(Bundle extras, String action, int requestCode) {
        // The call extras ride on every intent, so MainActivity can open the call from the body,
        // the full-screen intent or either action.
        Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(extras);
        if (action != null) {
            intent.putExtra("incomingCallAction", action);
        }
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Stops ringing the active call: the missed-call timer and the incoming-call notification go.
     * With endCall the call is over too: an unanswered Telecom call is disconnected and the
     * session no longer counts as ringing.
     */
    public final void stopAlerts(boolean endCall) {
        if (ringTimeout != null) {
            handler.removeCallbacks(ringTimeout);
            ringTimeout = null;
        }
        getSystemService(NotificationManager.class).cancel(INCOMING_NOTIFICATION_ID);
        // Without endCall, only the timer and the notification go, and the session stays active.
        if (!endCall || activeSessionId == null) {
            return;
        }
        // Nothing happens when no connection is registered for the session or when it is already
        // answered.
        Object connection = NativeCallConnectionService.connections.get(activeSessionId);
        if (connection instanceof NativeCallConnection && !((NativeCallConnection) connection).answered) {
            ((NativeCallConnection) connection).disconnectWithCause(DisconnectCause.MISSED);
        }
        // Cleared last, so a later poll that reports the same session rings it again unless it was
        // suppressed.
        activeSessionId = null;
    }

    private Notification buildWatchNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance, so the watch notification does not alert. Creating a channel that
            // already exists does not reset its settings.
            NotificationChannel channel = new NotificationChannel(WATCH_CHANNEL_ID, "Ожидание звонков", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationBuilder builder = new NotificationBuilder(this, WATCH_CHANNEL_ID);
        builder.notification.icon = android.R.drawable.sym_call_incoming;
        builder.contentTitle = "На связи";
        builder.contentText = "Ожидание звонков и сообщений";
        builder.contentIntent = PendingIntent.getActivity(this, 4117, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.category = "service";
        builder.priority = NotificationCompat.PRIORITY_LOW;
        builder.visibility = NotificationCompat.VISIBILITY_PUBLIC;
        // Silent, together with the low-importance channel, so each foreground start shows the
        // watch notification quietly.
        builder.silent = true;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        return builder.build();
    }

    /** Exchanges the stored refresh token for a new pair and stores it; false if that fails. */
    public static synchronized boolean refreshAccessToken(Context context, String baseUrl) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String refreshToken = preferences.getString("refresh_token", null);
        if (refreshToken == null) {
            return false;
        }
        try {
            // A null access token leaves out the Authorization header, so only the refresh token
            // authenticates this request.
            JsonResponse response = request("POST", baseUrl + "/auth/refresh", null,
                    new JSONObject().put("refreshToken", refreshToken));
            if (response.statusCode != 200 || response.body == null) {
                return false;
            }
            String accessToken = response.body.optString("accessToken");
            String newRefreshToken = response.body.optString("refreshToken");
            // Both tokens must be present, because the old refresh token is replaced as well.
            if (accessToken.isEmpty() || newRefreshToken.isEmpty()) {
                return false;
            }
            // commit writes synchronously before true is returned, and callers then read the new
            // access_token from the same preferences.
            preferences.edit().putString("access_token", accessToken).putString("refresh_token", newRefreshToken).commit();
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /** Declines the call on the server; a request that fails on the way answers status 0. */
    public static JsonResponse declineCall(String baseUrl, String token, IncomingCall call) {
        try {
            // Uri.encode keeps the session id in one path segment; for example, "a/b" becomes
            // "a%2Fb".
            return request("POST", baseUrl + "/calls/" + Uri.encode(call.sessionId) + "/decline", token, null);
        } catch (IOException e) {
            // Status 0 stands for no HTTP answer, as TokenStore also records it.
            return new JsonResponse(0, null);
        }
    }

    public static JsonResponse request(String method, String url, String accessToken, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Connecting and reading each get up to 15 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            // A null body, as in GET and decline, sends no content and no Content-Type header.
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // An error status reads the error stream, which may be null; the body is then null and
            // the status is still returned.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject json = null;
            if (stream != null) {
                try (InputStream in = stream) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        buffer.write(chunk, 0, n);
                    }
                    String text = buffer.toString("UTF-8").trim();
                    // An empty body gives null. A body that does not parse as a JSON object also
                    // gives null, but its status is kept.
                    json = text.isEmpty() ? null : new JSONObject(text);
                } catch (JSONException e) {
                    json = null;
                }
            }
            return new JsonResponse(status, json);
        } finally {
            // In finally, so the connection is released even when writing, reading or parsing
            // throws.
            connection.disconnect();
        }
    }
}
