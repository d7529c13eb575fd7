/*
 * Applies one polled WatchSnapshot to CallWatchService on the main thread. It first makes ringing
 * match the server's incoming call. While the app is in the background it then posts a
 * direct-message notification and an unread-count summary. Last, it stops the service, leaves the
 * foreground, or schedules the next poll 5 s later. It reads and writes the service's public
 * ringing and polling fields (activeSessionId, ringTimeout, nextPoll, active), which the service's
 * own methods also change.
 */
package app.callwatch.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import app.callchannel.CallWatchTask;
import app.callchannel.DirectMessage;
import app.callchannel.IncomingCall;
import app.callchannel.IncomingCallTask;
import app.callchannel.WatchSnapshot;
import app.push.MessageNotifier;

import com.example.na_svyazi_mobile.CallWatchService;
import com.example.na_svyazi_mobile.MainActivity;
import com.example.na_svyazi_mobile.NaSvyaziFirebaseMessagingService;

import compat.NotificationBuilder;

/**
 * The opcode picks the action; only 10 is handled, so a task built with any other opcode does
 * nothing when run.
 */
public final class WatchUpdateTask implements Runnable {
    // A call that still rings after this long is a missed call.
    public static final long RING_TIME_MS = 45000;
    // Pause between polls while the app is in the background.
    public static final long POLL_INTERVAL_MS = 5000;

    public final int opcode;
    public final CallWatchService service;
    public final WatchSnapshot snapshot;

    public WatchUpdateTask(int opcode, CallWatchService service, WatchSnapshot snapshot) {
        this.opcode = opcode;
        this.service = service;
        this.snapshot = snapshot;
    }

    // 10: apply a polled snapshot on the main thread, then schedule the next poll
    @Override
    public final void run() {
        if (this.opcode != 10) {
            return;
        }
        CallWatchService service = this.service;
        WatchSnapshot snapshot = this.snapshot;
        // Cleared before the destroyed check, so every opcode-10 run resets the in-flight flag,
        // even one that then returns early.
        service.active = false;
        // onDestroy has already stopped alerts and removed all handler callbacks; going on would
        // ring or schedule polls for a dead service.
        if (service.destroyed) {
            return;
        }
        SharedPreferences preferences = service.prefs();
        // Unset counts as background, so notifications and the next poll go ahead.
        boolean foreground = preferences.getBoolean("app_foreground", false);
        IncomingCall call = snapshot.incomingCall;
        // The ringing call is no longer on the server.
        if (service.activeSessionId != null && (call == null || !service.activeSessionId.equals(call.sessionId))) {
            // stopAlerts(true) also clears activeSessionId. For example, with "s1" ringing and the
            // snapshot reporting "s2", s1 is ended here and the check below then rings s2.
            service.stopAlerts(true);
        }
        // Only a new call rings, one neither suppressed nor already ringing. A repeated poll for
        // the same session leaves the running timer alone, so the 45 s count from the first poll.
        if (call != null && !service.suppressedSessions.contains(call.sessionId) && !call.sessionId.equals(service.activeSessionId)) {
            service.ring(call);
            // Kept in ringTimeout so that stopAlerts can remove it before it fires.
            service.ringTimeout = new IncomingCallTask(service, call, 1);
            service.handler.postDelayed(service.ringTimeout, RING_TIME_MS);
        }
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        DirectMessage message = snapshot.directMessage;
        // Messages notify only while the app is not on screen, as push messages do.
        if (message != null && !foreground && CallWatchService.messageGate.shouldNotify(service, message.conversationId, message.messageId)) {
            NaSvyaziFirebaseMessagingService.ensureMessageChannel(service);
            Intent intent = new Intent(service, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("type", "message.created");
            intent.putExtra("notificationConversationId", message.conversationId);
            intent.putExtra("notificationMessageId", message.messageId);
            NotificationBuilder builder = new NotificationBuilder(service, CallWatchService.MESSAGE_CHANNEL_ID);
            builder.notification.icon = android.R.drawable.sym_action_chat;
            // Blank titles and bodies fall back to fixed texts; a non-blank value is passed as it
            // came, untrimmed.
            builder.contentTitle = NotificationBuilder.limitLength(message.title.trim().isEmpty() ? "На связи" : message.title);
            builder.contentText = NotificationBuilder.limitLength(message.body.trim().isEmpty() ? "Новое сообщение" : message.body);
            builder.category = "msg";
            builder.priority = NotificationCompat.PRIORITY_HIGH;
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.badgeIconType = NotificationCompat.BADGE_ICON_SMALL;
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            builder.visibility = NotificationCompat.VISIBILITY_PUBLIC;
            // The mask makes the hash non-negative, and 6200 is added, so each conversation gets
            // its own request code of 6200 or more.
            builder.contentIntent = PendingIntent.getActivity(service, (message.conversationId.hashCode() & 268435455) + 6200, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The tag keeps these apart from untagged notifications, such as the summary's id
            // 4114.
            nm.notify("direct_message", MessageNotifier.notificationId(message.conversationId), builder.build());
            MessageNotifier.saveConversation(service, message.conversationId);
        }
        // A count of zero or less removes the summary even in the foreground. A positive count in
        // the foreground leaves any existing summary as it is.
        if (snapshot.unreadCount <= 0) {
            nm.cancel(4114);
        } else if (!foreground) {
            NaSvyaziFirebaseMessagingService.ensureMessageChannel(service);
            Intent intent = new Intent(service, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NotificationBuilder builder = new NotificationBuilder(service, CallWatchService.MESSAGE_CHANNEL_ID);
            builder.notification.icon = android.R.drawable.sym_action_chat;
            builder.contentTitle = NotificationBuilder.limitLength(snapshot.unreadTitle == null ? "На связи" : snapshot.unreadTitle);
            // For example, 3 unread gives text ending in 3 and a badge number of 3.
            builder.contentText = "Непрочитанных сообщений: " + snapshot.unreadCount;
            builder.number = snapshot.unreadCount;
            builder.category = "msg";
            builder.badgeIconType = NotificationCompat.BADGE_ICON_SMALL;
            builder.visibility = NotificationCompat.VISIBILITY_PUBLIC;
            // The summary is posted again under the same id on each background poll, every 5 s;
            // this flag keeps those updates from alerting again.
            builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
            builder.contentIntent = PendingIntent.getActivity(service, 4115, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nm.notify(4114, builder.build());
        }
        // Checked after the notifications, so a logged-out snapshot is still applied once before
        // the service stops and no poll is scheduled.
        if (preferences.getString("access_token", null) == null) {
            service.stopSelf();
            return;
        }
        // No next poll is scheduled here; polling resumes only when a later start or broadcast
        // reaches handleAction.
        if (foreground) {
            // The app's own connection watches while it is on screen.
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
            return;
        }
        // Drops any poll already scheduled, so this run leaves one pending nextPoll.
        if (service.nextPoll != null) {
            service.handler.removeCallbacks(service.nextPoll);
        }
        service.nextPoll = new CallWatchTask(service, 0);
        service.handler.postDelayed(service.nextPoll, POLL_INTERVAL_MS);
    }
}
