/*
 * Collects notification settings in public fields and turns them into a Notification through
 * NotificationCompat.Builder when build() is called. Flags live as bits on the internal
 * Notification object and are changed only through setFlag. build() reads back three of those bits
 * and the icon field from that object. Nothing is checked before build(), so each field holds
 * whatever a caller last assigned, including null texts or intents.
 */
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

// The fields a notification is built from; build() hands them to NotificationCompat.Builder.
public final class NotificationBuilder {
    public final Context context;
    public final String channelId;
    // Holds the small icon and the flags set through setFlag.
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public String category;
    public int priority;
    public int number;
    public int visibility;
    public int badgeIconType;
    public int defaults;
    public boolean silent;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    // Long texts are cut at 5120 characters, as NotificationCompat does.
    public static CharSequence limitLength(CharSequence text) {
        // Null passes through as null. A 6000-character text comes back as its first 5120
        // characters, and one of 5120 or fewer is returned as the same object.
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }

    public final void setFlag(int mask, boolean value) {
        if (value) {
            // Only the mask's bits change. For example, flags 0b0110 with mask 0b0010 and false
            // gives 0b0100, and the other bits stay as they were.
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    public final void setDefaults(int defaults) {
        this.defaults = defaults;
    }

    public final Notification build() {
        // Flags other than ongoing, only-alert-once and auto-cancel have no effect on the built
        // notification.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setCategory(category)
                .setPriority(priority)
                .setNumber(number)
                .setVisibility(visibility)
                .setBadgeIconType(badgeIconType)
                .setDefaults(defaults)
                .setSilent(silent)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .build();
    }
}
