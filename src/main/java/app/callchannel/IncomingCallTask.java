package app.callchannel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.example.na_svyazi_mobile.CallWatchService;
import com.example.na_svyazi_mobile.MainActivity;

import compat.NotificationBuilder;

import kotlin.jvm.internal.Intrinsics;

public final class IncomingCallTask implements Runnable {
    public final int opcode;
    public final CallWatchService service;
    public final IncomingCall call;

    public IncomingCallTask(CallWatchService service, IncomingCall incomingCall, int opcode) {
        this.opcode = opcode;
        this.service = service;
        this.call = incomingCall;
    }

    // 0: decline the call on the server, retrying once after a token refresh; otherwise: show a missed-call notification
    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                IncomingCall incoming = this.call;
                CallWatchService service2 = this.service;
                SharedPreferences preferences = service2.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE);
                String token = preferences.getString("access_token", null);
                if (token != null) {
                    String baseUrl = preferences.getString("api_base_url", "http://203.0.113.10:3001/api/v1");
                    if (baseUrl == null) {
                        baseUrl = "http://203.0.113.10:3001/api/v1";
                    }
                    JsonResponse response = CallWatchService.declineCall(baseUrl, token, incoming);
                    if (response.statusCode == 401 && service2.refreshAccessToken(baseUrl)) {
                        String refreshed = preferences.getString("access_token", null);
                        if (refreshed != null) {
                            CallWatchService.declineCall(baseUrl, refreshed, incoming);
                        }
                    }
                }
                return;
            default:
                IncomingCall incomingCall = this.call;
                CallWatchService callWatchService = this.service;
                if (Intrinsics.areEqual(callWatchService.activeSessionId, incomingCall.sessionId)) {
                    callWatchService.suppressSession(incomingCall.sessionId);
                    callWatchService.declineAsync(incomingCall);
                    callWatchService.stopAlerts(true);
                    Intent intent = new Intent(callWatchService, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(callWatchService, 4122, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationBuilder notificationBuilder = new NotificationBuilder(callWatchService, "na_svyazi_messages_v60");
                    notificationBuilder.notification.icon = android.R.drawable.sym_call_missed;
                    notificationBuilder.contentTitle = NotificationBuilder.limitLength("Пропущенный звонок");
                    notificationBuilder.contentText = NotificationBuilder.limitLength(incomingCall.title);
                    notificationBuilder.category = "missed_call";
                    notificationBuilder.priority = NotificationCompat.PRIORITY_DEFAULT;
                    notificationBuilder.visibility = NotificationCompat.VISIBILITY_PUBLIC;
                    notificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                    notificationBuilder.number = 1;
                    notificationBuilder.badgeIconType = NotificationCompat.BADGE_ICON_SMALL;
                    notificationBuilder.contentIntent = contentIntent;
                    Notification build = notificationBuilder.build();
                    Intrinsics.checkNotNullExpressionValue(build, "build(...)");
                    NotificationManager nm = callWatchService.getSystemService(NotificationManager.class);
                    nm.notify(4113, build);
                }
                return;
        }
    }
}
