/*
 * Keeps a call alive by running a foreground service with a silent, low-priority, ongoing
 * notification that opens MainActivity when tapped. onCreate registers the notification channel on
 * API 26 and later. onStartCommand either stops the service on the stop action or promotes it to
 * the foreground under notification id 4210. The "video" extra picks both the notification text
 * and, on API 29 and later, whether the camera joins the foreground service types. onBind returns
 * null, so the service can only be started, never bound.
 */
package com.example.na_svyazi_mobile;

import platform.NotificationChannels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import compat.NotificationBuilder;

import kotlin.jvm.internal.Intrinsics;

public final class CallKeepAliveService extends Service {
    /**
     * Builds the call notification. The text depends only on the video flag, and both strings pass
     * through limitLength. FLAG_ONGOING_EVENT keeps the notification from being swiped away while
     * the call runs. silent together with PRIORITY_LOW keeps it from making sound or popping up.
     */
    public final Notification buildNotification(boolean video) {
        android.content.Intent intent = new android.content.Intent(this, MainActivity.class);
        // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking a copy.
        // NEW_TASK is required to start an activity from a service context.
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 4211 keeps this PendingIntent apart from others for the same activity.
        android.app.PendingIntent activity = android.app.PendingIntent.getActivity(this, 4211, intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder builder = new NotificationBuilder(this, "na_svyazi_active_call");
        builder.notification.icon = android.R.drawable.sym_call_outgoing;
        builder.contentTitle = NotificationBuilder.limitLength("Na svyazi");
        builder.contentText = NotificationBuilder.limitLength(video ? "Video call is active" : "Call is active");
        builder.category = "call";
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.silent = true;
        builder.priority = NotificationCompat.PRIORITY_LOW;
        builder.contentIntent = activity;
        Notification built = builder.build();
        Intrinsics.checkNotNullExpressionValue(built, "build(...)");
        return built;
    }

    @Override // android.app.Service
    public final IBinder onBind(android.content.Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older versions skip channel setup.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Every configure call runs on the channel before createNotificationChannel registers it,
        // so the settings are in place at registration.
        NotificationChannels.prepare();
        NotificationChannel channel = NotificationChannels.createChannel();
        NotificationChannels.configureDescription(channel);
        NotificationChannels.configureBadge(channel);
        NotificationChannels.configureSound(channel);
        NotificationChannels.configureVibration(channel);
        notificationManager.createNotificationChannel(channel);
    }

    @Override // android.app.Service
    public final int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // A null intent, which a sticky restart delivers, has no action and never matches. The
        // stop action returns START_NOT_STICKY so the system does not recreate the stopped
        // service.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.example.na_svyazi_mobile.CALL_KEEP_ALIVE_STOP")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // After a sticky restart the intent is null, so video falls back to false: the audio-only
        // text and no camera type.
        boolean video = intent != null ? intent.getBooleanExtra("video", false) : false;
        // Below API 29 the type stays 0 and is never used, because those versions call
        // startForeground without a type.
        int serviceType = 0;
        if (Build.VERSION.SDK_INT >= 29) {
            // A video call adds the camera.
            serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (video) {
                serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            Notification notification = buildNotification(video);
            // From API 29 the service type computed above is passed through
            // ServiceCompat.startForeground.
            if (Build.VERSION.SDK_INT >= 34) {
                ServiceCompat.startForeground(this, 4210, notification, serviceType);
            } else if (Build.VERSION.SDK_INT >= 29) {
                ServiceCompat.startForeground(this, 4210, notification, serviceType);
            } else {
                startForeground(4210, notification);
            }
        } else {
            // Below API 29 the plain two-argument startForeground is used, with the same id 4210.
            startForeground(4210, buildNotification(video));
        }
        // START_STICKY lets the system recreate the service after it is killed, which is why null
        // intents are handled above.
        return START_STICKY;
    }
}
