/*
 * Creates the active-call notification channel at low importance. Each configure method changes
 * one property of a channel it is given: its description, badge, sound or vibration. They must be
 * applied to the created channel before the system registers it.
 */
package platform;

import android.app.NotificationChannel;
import android.app.NotificationManager;

// The quiet channel of the active-call notification.
public abstract class NotificationChannels {
    // Channels need no process-wide setup; kept where CallKeepAliveService calls it.
    public static void prepare() {
    }

    public static NotificationChannel createChannel() {
        // The first string is the channel id. Later code refers to this same channel by it.
        return new NotificationChannel("na_svyazi_active_call", "Активный звонок", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureDescription(NotificationChannel channel) {
        channel.setDescription("Keeps an active call running in the background");
    }

    public static void configureBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void configureSound(NotificationChannel channel) {
        // A null sound with null attributes makes the channel play no sound.
        channel.setSound(null, null);
    }

    public static void configureVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
