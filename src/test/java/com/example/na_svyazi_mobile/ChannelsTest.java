/*
 * Exercises the method channels that MainActivity exposes under the na_svyazi/ prefix: call_watch,
 * call_audio, file_saver and voice_recorder. It also checks how launch intents and pause or resume
 * change the window, stored preferences and broadcasts. Most tests build the activity with
 * Robolectric and call a channel through the engine's binary messenger, idling the main looper so
 * the reply is complete before the assertion. The session test launches through AndroidHost
 * instead, so that started services actually run. The Devices.Microphone shadow is set for the
 * whole class.
 */
package com.example.na_svyazi_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.AndroidHost;
import host.Devices;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Devices.Microphone.class)
public class ChannelsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file that the activity and the call-watch service use; tests read
     * its keys and seed them here.
     */
    final SharedPreferences prefs = app.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE);
    /**
     * Set by launch or taken from AndroidHost; call always talks to this controller's activity.
     */
    ActivityController<MainActivity> controller;

    MainActivity launch(Intent intent) {
        // setup() runs create, start and resume, so the activity is in the foreground when it is
        // returned.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    BinaryMessenger.Reply call(String channel, String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as alternating keys and values; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        BinaryMessenger.Reply reply = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger()
            .invoke("na_svyazi/" + channel, method, args);
        // Idling the main looper runs any work the handler posted, so the reply is complete when
        // it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void startsWithIntentsAndFollowsForegroundAndBackground() {
        MainActivity plain = launch(null);
        // A plain launch routes volume keys to the ring stream, leaves the keep-screen-on flag off
        // and records the app as foreground.
        assertEquals(AudioManager.STREAM_RING, plain.getVolumeControlStream());
        assertEquals(0, plain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(prefs.getBoolean("app_foreground", false));

        // A launch that carries an incoming session id keeps the screen on, shows over the lock
        // screen and turns the screen on.
        MainActivity ringing = launch(new Intent().putExtra("incomingCallSessionId", "s1"));
        assertTrue((ringing.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(ringing).getShowWhenLocked() && shadowOf(ringing).getTurnScreenOn());

        // A message intent is stored as pending JSON, with an empty messageId when none was given.
        // Taking it returns the map once, then null.
        launch(new Intent().putExtra("type", "message.created").putExtra("conversationId", "c7"));
        assertEquals("{\"conversationId\":\"c7\",\"messageId\":\"\"}", prefs.getString("pending_notification_conversation", null));
        assertEquals("c7", ((Map<?, ?>) call("call_watch", "takePendingNotificationConversation").value).get("conversationId"));
        assertNull(call("call_watch", "takePendingNotificationConversation").value);
        // Unparseable pending JSON yields null, and the key is removed so the bad value is not
        // read again.
        prefs.edit().putString("pending_notification_conversation", "{broken").apply();
        assertNull(call("call_watch", "takePendingNotificationConversation").value);
        assertNull(prefs.getString("pending_notification_conversation", null));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A message notification posted before pausing is gone again after resume.
        nm.notify("direct_message", 99, new Notification());
        // Pausing records background, broadcasts APP_BACKGROUND and starts CallWatchService with
        // that action. Resuming records foreground and broadcasts APP_FOREGROUND.
        controller.pause();
        assertFalse(prefs.getBoolean("app_foreground", true));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.example.na_svyazi_mobile.APP_BACKGROUND", broadcasts.get(broadcasts.size() - 1).getAction());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallWatchService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.na_svyazi_mobile.APP_BACKGROUND", started.getAction());
        controller.resume();
        assertTrue(prefs.getBoolean("app_foreground", false));
        broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.example.na_svyazi_mobile.APP_FOREGROUND", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void callAudioRingsRoutesAndStops() {
        Devices.knowRingtone(app);
        MainActivity activity = launch(null);
        // Starting the ringtone replies at once and plays through the activity's MediaPlayer.
        // Seven seconds of fake time produce three tones and a 260 ms vibration.
        assertTrue(call("call_audio", "startIncomingRingtone").answered);
        assertTrue(activity.getMediaPlayer().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(260, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        // Stopping releases the player and the tone generator, so seven more seconds add no tones,
        // and it starts the watch service with the stop-alert action.
        call("call_audio", "stopIncomingRingtone");
        assertNull(activity.getMediaPlayer());
        assertNull(activity.getToneGenerator());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("com.example.na_svyazi_mobile.CALL_WATCH_STOP_INCOMING_ALERT", shadowOf(app).getNextStartedService().getAction());
        // Cancelling the alert starts the watch service with the cancel action instead.
        call("call_audio", "cancelIncomingCallAlert");
        assertEquals("com.example.na_svyazi_mobile.CALL_WATCH_CANCEL_INCOMING", shadowOf(app).getNextStartedService().getAction());

        AudioManager audio = app.getSystemService(AudioManager.class);
        // With an earpiece and a speaker offered, the speaker call switches to communication mode,
        // picks the speaker device and turns the speakerphone on. Reset returns to normal mode and
        // clears the device.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        call("call_audio", "setSpeakerphoneOn");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertTrue(audio.isSpeakerphoneOn());
        call("call_audio", "resetCallAudioRoute");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertNull(audio.getCommunicationDevice());
        // An unknown method gets a not-implemented reply.
        assertTrue(call("call_audio", "nothing").notImplemented);
    }

    @Test
    public void callWatchSessionDiagnosticsSettingsAndKeepAlive() throws InterruptedException {
        // AndroidHost is used here so that started services run and host.service can look them up.
        AndroidHost host = new AndroidHost();
        host.launch(null);
        controller = host.activity;
        // Sync stores the session in preferences, and stop clears it again.
        call("call_watch", "sync", "apiBaseUrl", "http://127.0.0.1:9/api", "accessToken", "a1", "refreshToken", "r1", "currentUserId", "u1");
        assertEquals("a1", prefs.getString("access_token", null));
        call("call_watch", "stop");
        assertNull(prefs.getString("refresh_token", null));
        call("call_watch", "sync", "apiBaseUrl", "http://127.0.0.1:9/api", "accessToken", "a2", "refreshToken", "r2", "currentUserId", "u1");
        // A blank access token and a missing user id clear the stored access token and user id.
        call("call_watch", "sync", "apiBaseUrl", "http://127.0.0.1:9/api", "accessToken", " ", "refreshToken", "r1");
        assertNull(prefs.getString("access_token", null));
        assertNull(prefs.getString("current_user_id", null));

        // each sync's prepare stores the same issued token from a worker thread
        for (int i = 0; i < 400 && prefs.getString("fcm_token", null) == null; i++) Thread.sleep(25);
        // Waits up to 400 × 25 ms, ten seconds of real time, for the token. If it is still null,
        // the substring call below fails the test.
        String token = prefs.getString("fcm_token", null);
        Map<?, ?> diagnostics = (Map<?, ?>) call("call_watch", "getDiagnostics").value;
        // Diagnostics report 16 entries and expose the push token only by its last eight
        // characters.
        assertEquals(16, diagnostics.size());
        assertEquals(Build.VERSION.SDK_INT, diagnostics.get("sdkInt"));
        assertEquals(token.substring(token.length() - 8), diagnostics.get("fcmTokenSuffix"));
        assertEquals(true, diagnostics.get("fcmTokenSaved"));

        call("call_watch", "openBatterySettings");
        // Each settings call starts the matching system settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        call("call_watch", "openNotificationSettings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // A pending call without kind or action gets audio and open as defaults, and it is handed
        // out only once.
        prefs.edit().putString("pending_native_call", "{\"sessionId\":\"s1\",\"title\":\"Ann\"}").apply();
        Map<?, ?> pending = (Map<?, ?>) call("call_watch", "takePendingIncomingCall").value;
        assertEquals("audio", pending.get("kind"));
        assertEquals("open", pending.get("action"));
        assertNull(call("call_watch", "takePendingIncomingCall").value);

        // Without isVideo the keep-alive service runs in the foreground with the plain active-call
        // text. With isVideo true it re-posts on id 4210 in the na_svyazi_active_call channel with
        // the video text.
        call("call_watch", "startActiveCallKeepAlive");
        host.settle();
        CallKeepAliveService keepAlive = host.service(CallKeepAliveService.class);
        assertEquals("Call is active", shadowOf(keepAlive).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        call("call_watch", "startActiveCallKeepAlive", "isVideo", true);
        host.settle();
        Notification ongoing = shadowOf(keepAlive).getLastForegroundNotification();
        assertEquals(4210, shadowOf(keepAlive).getLastForegroundNotificationId());
        assertEquals("na_svyazi_active_call", ongoing.getChannelId());
        assertEquals("Video call is active", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        call("call_watch", "stopActiveCallKeepAlive");
        host.settle();
        // After stop, no keep-alive instance is left running.
        assertNull(host.service(CallKeepAliveService.class));
    }

    @Test
    public void fileSaverSavesSharesAndAsksForPermissionBelowQ() throws Exception {
        MainActivity activity = launch(null);
        byte[] bytes = "png".getBytes(StandardCharsets.UTF_8);
        // Empty bytes are refused with EMPTY_FILE.
        assertEquals("EMPTY_FILE", call("file_saver", "saveAttachment", "bytes", new byte[0]).errorCode);
        // The mixed-case content type with a parameter still lands under Pictures. The row is
        // inserted with IS_PENDING 1 and updated to 0 once the bytes are written.
        assertEquals("Pictures/На связи", call("file_saver", "saveAttachment", "fileName", "a.png", "contentType", "Image/PNG; x=y", "bytes", bytes).value);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        assertEquals(1, resolver.getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(0, resolver.getUpdateStatements().get(0).getContentValues().get(MediaStore.MediaColumns.IS_PENDING));

        // Sharing twice leaves only the latest file in the cache folder. The chooser wraps a send
        // intent whose type is lower-cased and whose stream is a content URI from the app's file
        // provider.
        call("file_saver", "shareAttachment", "fileName", "old.txt", "bytes", bytes);
        call("file_saver", "shareAttachment", "fileName", "new.txt", "contentType", "Text/Plain", "bytes", bytes);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.example.na_svyazi_mobile.fileprovider/"));
        assertEquals("[new.txt]", java.util.Arrays.toString(new File(activity.getCacheDir(), "shared_attachments").list()));
        // A file name that climbs out of the folder fails to share.
        assertEquals("SHARE_FAILED", call("file_saver", "shareAttachment", "fileName", "../x.txt", "bytes", bytes).errorCode);

        // Below Android Q, saving first asks for storage permission. The first save waits
        // unanswered, and a second save is refused while the first waits. The result for request
        // code 4107 then completes or denies the waiting save.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            BinaryMessenger.Reply waiting = call("file_saver", "saveAttachment", "fileName", "b.txt", "bytes", bytes);
            assertFalse(waiting.answered);
            assertEquals("SAVE_IN_PROGRESS", call("file_saver", "saveAttachment", "fileName", "c.txt", "bytes", bytes).errorCode);
            activity.onRequestPermissionsResult(4107, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
            assertTrue(new File(waiting.value.toString()).isFile());
            BinaryMessenger.Reply denied = call("file_saver", "saveAttachment", "fileName", "d.txt", "bytes", bytes);
            activity.onRequestPermissionsResult(4107, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
            assertEquals("PERMISSION_DENIED", denied.errorCode);
        } finally {
            // Restored in finally, so a failed assertion does not leave SDK_INT at P for later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void voiceRecorderRecordsRejectsShortDiscardsAndBuzzes() throws Exception {
        launch(null);
        String path = (String) ((Map<?, ?>) call("voice_recorder", "startRecording").value).get("path");
        // A second start while a recording runs fails.
        assertEquals("RECORD_START_FAILED", call("voice_recorder", "startRecording").errorCode);
        // Real time must pass here, since the stop result must report a duration of at least the
        // 600 ms slept.
        Thread.sleep(600);
        Map<?, ?> done = (Map<?, ?>) call("voice_recorder", "stopRecording").value;
        assertEquals(path, done.get("path"));
        assertEquals(new File(path).getName(), done.get("fileName"));
        assertEquals(4096L, done.get("sizeBytes"));
        assertTrue((Long) done.get("durationMs") >= 600);

        call("voice_recorder", "startRecording");
        // Stopping straight after starting fails as too short.
        assertEquals("Recording is too short.", call("voice_recorder", "stopRecording").errorMessage);
        String cancelled = (String) ((Map<?, ?>) call("voice_recorder", "startRecording").value).get("path");
        // Stopping with cancel replies null and deletes the file; stopping when nothing is
        // recording also replies null.
        assertNull(call("voice_recorder", "stopRecording", "cancel", true).value);
        assertFalse(new File(cancelled).exists());
        assertNull(call("voice_recorder", "stopRecording").value);

        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // The cancel cue vibrates for 90 ms, and the default cue for 45 ms.
        call("voice_recorder", "playCue", "kind", "cancel");
        assertEquals(90, shadowOf(vibrator).getMilliseconds());
        call("voice_recorder", "playCue");
        assertEquals(45, shadowOf(vibrator).getMilliseconds());
    }
}
