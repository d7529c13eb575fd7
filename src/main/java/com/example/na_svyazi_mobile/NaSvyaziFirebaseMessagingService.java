/*
 * Handles push messages and the push token. Every incoming push is recorded in the
 * "na_svyazi_call_watch" preferences. A "message.created" push also shows a chat notification, but
 * only when the app is not in the foreground and the message gate allows it. Every push then has
 * its data copied into extras and forwarded to CallWatchService with a wake action. For the token,
 * prepare fetches it from Firebase, and onNewToken stores it under "fcm_token" before
 * registerToken reads it back and sends it from a new thread.
 */
package com.example.na_svyazi_mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import app.callchannel.ResultCallback;
import app.callchannel.TokenSaveTask;
import app.push.MessageNotifier;

import java.util.Iterator;
import java.util.Map;

import compat.NotificationBuilder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import messaging.PushMessage;

public final class NaSvyaziFirebaseMessagingService extends FirebaseMessagingService {
    public static final int DEFAULT_VALUE = 0;

    /** Creates the message notification channel; creating it again changes nothing. */
    public static void ensureMessageChannel(Context context) {
        // Channels exist only from API 26, so older versions skip this. IMPORTANCE_HIGH lets
        // message notifications make sound and peek on screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("na_svyazi_messages_v60", "Сообщения", NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /** Asks Firebase for the push token; ResultCallback stores and registers it. */
    public static void prepare(Context context) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new ResultCallback(0, context));
    }

    /** Registers the stored token with the server on a worker thread. */
    public static void registerToken(Context context) {
        // The token is null when none has been stored yet, and TokenSaveTask receives it
        // unchanged.
        String token = context.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE).getString("fcm_token", null);
        new Thread(new TokenSaveTask(0, context, token)).start();
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onMessageReceived(final PushMessage message) {
        Map<String, String> messageData = message.getData();
        String messageType = messageData.get("type");
        // The type comes from "type", falls back to "event", and finally to "", so it is never
        // null. For example, {"event":"call.incoming"} gives "call.incoming".
        if (messageType == null && (messageType = messageData.get("event")) == null) {
            messageType = "";
        }
        // This runs before any branch, so every push records its wake time and type, including
        // pushes that show nothing.
        getApplicationContext().getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE).edit().putLong("last_fcm_wake_at", System.currentTimeMillis()).putString("last_fcm_message_type", messageType).apply();
        if (messageType.equals("message.created")) {
            Map<String, String> data = message.getData();
            Intrinsics.checkNotNullExpressionValue(data, "getData(...)");
            // The notification is posted only when "app_foreground" is false. The flag also counts
            // as false when it was never written.
            if (!getApplicationContext().getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE).getBoolean("app_foreground", false)) {
                String conversationId = data.get("conversationId");
                if (conversationId == null) {
                    // A missing conversation id falls back to "fcm", so all such pushes share one
                    // conversation key.
                    conversationId = "fcm";
                }
                String messageId = data.get("messageId");
                if (messageId == null) {
                    // A missing message id gets a time-based value, so two such pushes carry
                    // different ids.
                    messageId = "fcm-" + System.currentTimeMillis();
                }
                // Nothing is shown unless the gate's shouldNotify returns true for this
                // conversation and message pair.
                if (CallWatchService.messageGate.shouldNotify(this, conversationId, messageId)) {
                    // The channel must exist before notify on API 26 and later, or the
                    // notification is not shown.
                    ensureMessageChannel(this);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("type", "message.created");
                    // The ids are put under two extra names each, for whichever name the activity
                    // reads.
                    intent.putExtra("notificationConversationId", conversationId);
                    intent.putExtra("notificationMessageId", messageId);
                    intent.putExtra("conversationId", conversationId);
                    intent.putExtra("messageId", messageId);
                    // Masking with 268435455 clears the top four bits, so the request code is
                    // never negative and stays above 4211. For example, hashCode -1 gives
                    // 268435455 + 6200 = 268441655. Each conversation gets its own PendingIntent,
                    // and FLAG_UPDATE_CURRENT refreshes the extras when a conversation repeats.
                    // Conversations whose masked hashes collide share one PendingIntent.
                    PendingIntent activity = PendingIntent.getActivity(this, (conversationId.hashCode() & 268435455) + 6200, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationBuilder builder = new NotificationBuilder(this, "na_svyazi_messages_v60");
                    builder.notification.icon = android.R.drawable.sym_action_chat;
                    String title = data.get("title");
                    if (title != null) {
                        // A blank title, such as "  ", is treated like a missing one and replaced
                        // by the default.
                        if (StringsKt.isBlank(title)) {
                            title = null;
                        }
                        if (title == null) {
                            title = "На связи";
                        }
                    } else {
                        title = "На связи";
                    }
                    builder.contentTitle = NotificationBuilder.limitLength(title);
                    String body = data.get("body");
                    if (body != null) {
                        // A blank or missing body falls back to the default text, the same way as
                        // the title.
                        if (StringsKt.isBlank(body)) {
                            body = null;
                        }
                        if (body == null) {
                            body = "Новое сообщение";
                        }
                    } else {
                        body = "Новое сообщение";
                    }
                    builder.contentText = NotificationBuilder.limitLength(body);
                    builder.category = "msg";
                    builder.priority = NotificationCompat.PRIORITY_HIGH;
                    // DEFAULT_ALL turns on the default sound, vibration and lights. With
                    // ONLY_ALERT_ONCE cleared, reposting under the same tag and id alerts again.
                    // AUTO_CANCEL removes the notification when it is tapped.
                    builder.setDefaults(Notification.DEFAULT_ALL);
                    builder.badgeIconType = NotificationCompat.BADGE_ICON_SMALL;
                    builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, false);
                    builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                    builder.visibility = NotificationCompat.VISIBILITY_PUBLIC;
                    builder.contentIntent = activity;
                    Notification notification = builder.build();
                    Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
                    // The tag and the id from conversationId together identify the notification.
                    // Posting the same pair again replaces the earlier notification instead of
                    // adding a new one.
                    getSystemService(NotificationManager.class).notify("direct_message", MessageNotifier.notificationId(conversationId), notification);
                    MessageNotifier.saveConversation(this, conversationId);
                }
            }
        }
        // Runs for every push, message or not. Each data entry is copied as a string extra on the
        // wake intent.
        Intent action = new Intent(this, CallWatchService.class).setAction("com.example.na_svyazi_mobile.CALL_WATCH_FCM_WAKE");
        Intrinsics.checkNotNullExpressionValue(action, "setAction(...)");
        Map<String, String> wakeData = message.getData();
        Intrinsics.checkNotNullExpressionValue(wakeData, "getData(...)");
        Iterator<Map.Entry<String, String>> it = wakeData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            action.putExtra(entry.getKey(), entry.getValue());
        }
        try {
            // On API 26 and later the service is started as a foreground service. If that throws,
            // a plain startService is tried, and if that also fails the wake is dropped without
            // notice.
            if (Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(this, action);
            } else {
                startService(action);
            }
        } catch (Exception e) {
            try {
                startService(action);
            } catch (Exception ignored) {
            }
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public final void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The token is stored first because registerToken reads it back from these preferences.
        // apply updates the in-memory preferences at once, so the read that follows sees the new
        // token.
        applicationContext.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply();
        registerToken(applicationContext);
    }
}
