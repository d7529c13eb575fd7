/*
 * Routes Flutter method-channel calls to Android platform work, one handler instance per method
 * set. The work covers ringing and call audio routing, session storage and diagnostics, keep-alive
 * service control, saving and sharing attachments, and voice recording with short vibration cues.
 * Most work is delegated to MainActivity, and the ringing path writes the activity's mediaPlayer,
 * toneGenerator and pendingRunnable fields. The "na_svyazi_call_watch" preferences file is where
 * sync stores credentials, where diagnostics reads stored values, and where the two take methods
 * collect pending entries. Most branches reply on result before returning, but saveAttachment
 * hands result to the activity instead.
 */
package app.callchannel

import audio.AudioRouting
import haptics.VibrationEffects
import tone.ToneRunnable
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.push.MessageNotifier
import com.example.na_svyazi_mobile.CallKeepAliveService
import com.example.na_svyazi_mobile.MainActivity
import com.example.na_svyazi_mobile.NaSvyaziFirebaseMessagingService
import com.example.na_svyazi_mobile.NativeCallConnectionService
import com.google.firebase.FirebaseApp
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.telecom.TelecomManager

import org.json.JSONObject

/**
 * Yields null when the argument is absent or sent as null, and leaves each caller to pick its own
 * default.
 */
private fun MethodCall.getOptionalString(name: String): String? = argument(name)

/**
 * A missing or null argument reads as false, so "isVideo" and "cancel" default to off.
 */
private fun MethodCall.getOptionalBoolean(name: String): Boolean = argument(name) ?: false

// Обработчик вызовов платформенных каналов; methodSet выбирает набор методов.
class CallChannelHandler(
    val activity: MainActivity,
    val methodSet: Int
) : MethodChannel.MethodCallHandler {
    /**
     * methodSet picks the method set: 0 ringing and call audio, 1 session, notifications
     * and keep-alive, 2 attachments, any other value recording and cues.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Within each set, an unknown method name gets notImplemented, so a method that belongs to
        // a different set is not found here.
        when (methodSet) {
            0 -> when (call.method) {
            "cancelIncomingCallAlert" -> {
                // Runs the same three steps as stopIncomingRingtone below, differing only in the
                // action string sent by broadcast and to the watch service. Both reply null
                // straight after issuing them, without waiting on any receiver.
                activity.releaseAudioResources()
                activity.sendBroadcast(Intent("com.example.na_svyazi_mobile.CALL_WATCH_CANCEL_INCOMING"))
                activity.startWatchService("com.example.na_svyazi_mobile.CALL_WATCH_CANCEL_INCOMING", false)
                result.success(null)
            }

            "stopIncomingRingtone" -> {
                activity.releaseAudioResources()
                activity.sendBroadcast(Intent("com.example.na_svyazi_mobile.CALL_WATCH_STOP_INCOMING_ALERT"))
                activity.startWatchService("com.example.na_svyazi_mobile.CALL_WATCH_STOP_INCOMING_ALERT", false)
                result.success(null)
            }

            "setSpeakerphoneOn" -> {
                // Unlike the getOptionalBoolean helper, a missing flag here means speaker on.
                val enabled = call.argument<Boolean>("enabled") ?: true
                val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The mode is switched to communication before any routing is changed.
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val desiredType =
                        if (enabled) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    // On Android 12 and later, the first available communication device of the
                    // wanted type is picked. If none matches, the route is left as is and only the
                    // legacy flag below changes.
                    val targetDevice = audioManager.availableCommunicationDevices
                        .firstOrNull { it.type == desiredType }
                    if (targetDevice != null) {
                        AudioRouting.setCommunicationDevice(audioManager, targetDevice)
                    }
                }
                // The deprecated speaker flag is set on every SDK level, including after the
                // device selection above.
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = enabled
                result.success(null)
            }

            "resetCallAudioRoute" -> {
                val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Undoes setSpeakerphoneOn in reverse order: it drops the chosen device on 12+,
                // clears the speaker flag, and only then returns the mode to normal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.clearCommunicationDevice()
                }
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
                audioManager.mode = AudioManager.MODE_NORMAL
                result.success(null)
            }

            "startIncomingRingtone" -> {
                // Called before the steps below overwrite the activity's mediaPlayer,
                // toneGenerator and pendingRunnable fields.
                activity.releaseAudioResources()
                activity.vibrate()
                try {
                    // Falls back to the default notification sound when no ringtone is set. If
                    // both are null, no player is created and only the tone path runs.
                    val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    if (ringtone != null) {
                        // The player is stored on the activity before setup, so the catch below
                        // can release a half-built player when setDataSource or prepare throws.
                        MediaPlayer().also { activity.mediaPlayer = it }.apply {
                            setDataSource(this@CallChannelHandler.activity, ringtone)
                            setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build(),
                            )
                            // Looping keeps the sound repeating until something releases the
                            // player. prepare() is the blocking variant, so start() always runs on
                            // a prepared player.
                            isLooping = true
                            prepare()
                            start()
                        }
                    }
                } catch (_: Exception) {
                    activity.mediaPlayer?.release()
                    activity.mediaPlayer = null
                }
                // Kept in its own try so a player failure does not stop the tone, and the reverse.
                try {
                    activity.toneGenerator = ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME)
                    activity.pendingRunnable = ToneRunnable(1, activity)
                    // The runnable is posted to the activity's main-thread handler rather than run
                    // inline; what it plays is up to ToneRunnable.
                    activity.pendingRunnable?.let { activity.mainHandler.post(it) }
                } catch (_: Exception) {
                    activity.toneGenerator?.release()
                    activity.toneGenerator = null
                }
                // Replies success even when both the player and the tone failed, since each
                // failure is swallowed above.
                result.success(null)
            }

            else -> result.notImplemented()
        }
            1 -> when (call.method) {
            "sync" -> {
                val apiBaseUrl = call.getOptionalString("apiBaseUrl")
                val accessToken = call.getOptionalString("accessToken")
                val refreshToken = call.getOptionalString("refreshToken")
                val currentUserId = call.getOptionalString("currentUserId")
                // A missing or blank access or refresh token is handled exactly like "stop" and
                // does not store a partial session.
                if (accessToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
                    activity.clearSessionAndStopWatchService()
                } else {
                    // A null apiBaseUrl is replaced by a fixed default. The inner apply is
                    // Kotlin's scope function for the conditional put, while the final apply() is
                    // the editor's asynchronous write, whose values are visible in memory at once.
                    activity.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE)
                        .edit()
                        .putString("api_base_url", apiBaseUrl ?: "http://203.0.113.10:3001/api/v1")
                        .putString("access_token", accessToken)
                        .putString("refresh_token", refreshToken)
                        .apply {
                            // A blank user id leaves any previously stored current_user_id
                            // untouched rather than clearing it.
                            if (!currentUserId.isNullOrBlank()) {
                                putString("current_user_id", currentUserId)
                            }
                        }
                        .apply()
                    // This setup runs only on the branch where both tokens are present, after the
                    // editor has been handed the new values.
                    NativeCallConnectionService.configure(activity)
                    NaSvyaziFirebaseMessagingService.prepare(activity)
                    activity.startWatchService("com.example.na_svyazi_mobile.CALL_WATCH_SYNC", false)
                }
                result.success(null)
            }

            "stop" -> {
                activity.clearSessionAndStopWatchService()
                result.success(null)
            }

            "getDiagnostics" -> {
                // Builds a status snapshot in which each entry is read fresh on every call.
                // Nothing is written except what configure itself does.
                val prefs =
                    activity.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE)
                val token = prefs.getString("fcm_token", null)
                val notificationManager = activity.getSystemService(NotificationManager::class.java)
                val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Called before the map is built, so the two phone-account entries are read after
                // it has run.
                NativeCallConnectionService.configure(activity)
                result.success(
                    mapOf(
                        "packageName" to activity.packageName,
                        "sdkInt" to Build.VERSION.SDK_INT,
                        "notificationsEnabled" to NotificationManagerCompat.from(activity)
                            .areNotificationsEnabled(),
                        "notificationPermissionGranted" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                        } else {
                            true
                        },
                        "canUseFullScreenIntent" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            // The full-screen intent check exists from Android 14. Earlier
                            // versions report true, and a thrown exception reports false.
                            try {
                                notificationManager.canUseFullScreenIntent()
                            } catch (_: Exception) {
                                false
                            }
                        } else {
                            true
                        },
                        "batteryOptimizationIgnored" to powerManager.isIgnoringBatteryOptimizations(activity.packageName),
                        "firebaseConfigured" to FirebaseApp.getApps().isNotEmpty(),
                        "fcmTokenSaved" to !token.isNullOrBlank(),
                        "fcmTokenSuffix" to token?.takeLast(8),
                        "lastTokenRegisteredAt" to prefs.getLong("fcm_token_registered_at", 0L),
                        "lastTokenRegisterStatus" to prefs.getInt("fcm_token_register_status", 0),
                        "lastTokenRegisterError" to prefs.getString("fcm_token_register_error", null),
                        "lastFcmWakeAt" to prefs.getLong("last_fcm_wake_at", 0L),
                        "lastFcmMessageType" to prefs.getString("last_fcm_message_type", null),
                        "phoneAccountRegistered" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Both telecom checks need Android 8. They report false below it or on
                            // any exception.
                            try {
                                activity.getSystemService(TelecomManager::class.java)
                                    .getPhoneAccount(NativeCallConnectionService.getPhoneAccountHandle(activity)) != null
                            } catch (_: Exception) {
                                false
                            }
                        } else {
                            false
                        },
                        "incomingCallPermitted" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                activity.getSystemService(TelecomManager::class.java)
                                    .isIncomingCallPermitted(NativeCallConnectionService.getPhoneAccountHandle(activity))
                            } catch (_: Exception) {
                                false
                            }
                        } else {
                            false
                        },
                    ),
                )
            }

            "clearConversationNotifications" -> {
                // conversationId is passed through as is, null included; MessageNotifier decides
                // what a null clears.
                MessageNotifier.cancelDirectMessageNotifications(
                    activity,
                    call.getOptionalString("conversationId"),
                )
                result.success(null)
            }

            "openBatterySettings" -> {
                // Opens the app's details screen. NEW_TASK is added to both settings intents in
                // this set.
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${activity.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
                result.success(null)
            }

            "openNotificationSettings" -> {
                // Android 8 and later has a per-app notification screen keyed by package name,
                // while earlier versions fall back to the app details screen.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    }
                } else {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:${activity.packageName}")
                    }
                }
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                result.success(null)
            }

            "takePendingIncomingCall" -> {
                val preferences = activity.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE)
                // Reading and then removing makes this a one-shot handoff: a second call returns
                // null until a new entry is stored.
                val raw = preferences.getString("pending_native_call", null)
                if (raw != null) {
                    preferences.edit().remove("pending_native_call").apply()
                }
                result.success(
                    try {
                        // The entry is already removed, so malformed JSON is dropped and answered
                        // with null. Missing keys become empty strings, except kind ("audio") and
                        // action ("open").
                        raw?.let {
                            val json = JSONObject(it)
                            mapOf(
                                "sessionId" to json.optString("sessionId"),
                                "conversationId" to json.optString("conversationId"),
                                "callId" to json.optString("callId"),
                                "title" to json.optString("title"),
                                "kind" to json.optString("kind", "audio"),
                                "action" to json.optString("action", "open"),
                            )
                        }
                    } catch (_: Exception) {
                        null
                    }
                )
            }

            "startActiveCallKeepAlive" -> {
                // A missing isVideo means an audio call.
                val isVideo = call.getOptionalBoolean("isVideo")
                val intent = Intent(activity, CallKeepAliveService::class.java)
                    .setAction("com.example.na_svyazi_mobile.CALL_KEEP_ALIVE_START")
                    .putExtra("video", isVideo)
                // From Android 8, a foreground service start is used; older versions use a plain
                // start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(activity, intent)
                } else {
                    activity.startService(intent)
                }
                result.success(null)
            }

            "stopActiveCallKeepAlive" -> {
                val intent = Intent(activity, CallKeepAliveService::class.java)
                    .setAction("com.example.na_svyazi_mobile.CALL_KEEP_ALIVE_STOP")
                // The stop is sent as an action to the service. If startService throws, as it can
                // when background service starts are not allowed, the service is stopped directly
                // instead.
                try {
                    activity.startService(intent)
                } catch (_: Exception) {
                    activity.stopService(Intent(activity, CallKeepAliveService::class.java))
                }
                result.success(null)
            }

            "takePendingNotificationConversation" -> {
                val prefs = activity.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE)
                // The preference key comes from the activity rather than a constant here, so this
                // reads whatever key the activity holds.
                val key = activity.pendingNotificationKey
                val raw = prefs.getString(key, null)
                // Like the pending call, the entry is removed before parsing. So an entry with bad
                // JSON or a blank conversationId is still consumed and answered with null.
                if (raw != null) {
                    prefs.edit().remove(key).apply()
                }
                result.success(
                    try {
                        raw?.let {
                            val json = JSONObject(it)
                            val conversationId = json.optString("conversationId")
                            // A blank conversationId yields null, while a missing messageId yields
                            // an empty string.
                            if (conversationId.isBlank()) null else mapOf(
                                "conversationId" to conversationId,
                                "messageId" to json.optString("messageId"),
                            )
                        }
                    } catch (_: Exception) {
                        null
                    }
                )
            }

            else -> result.notImplemented()
        }
            2 -> when (call.method) {
            "saveAttachment", "shareAttachment" -> {
                try {
                    // A missing name and type fall back to "attachment" and the generic binary
                    // type. Missing or zero-length bytes are rejected before either action runs.
                    val fileName = call.getOptionalString("fileName") ?: "attachment"
                    val contentType = call.getOptionalString("contentType")
                        ?: "application/octet-stream"
                    val bytes = call.argument<ByteArray>("bytes")
                    if (bytes == null || bytes.isEmpty()) {
                        result.error("EMPTY_FILE", "File is empty.", null)
                    } else if (call.method == "saveAttachment") {
                        // saveFile receives the result, so for a save it sends the reply rather
                        // than this branch. A share replies here once shareFile returns.
                        activity.saveFile(fileName, contentType, bytes, result)
                    } else {
                        activity.shareFile(fileName, contentType, bytes)
                        result.success(null)
                    }
                } catch (exception: Exception) {
                    // Any exception is reported under a code chosen by method name, with the
                    // exception's message or, if that is null, a fixed fallback.
                    val code = if (call.method == "saveAttachment") {
                        "SAVE_FAILED"
                    } else {
                        "SHARE_FAILED"
                    }
                    val fallbackMessage = if (call.method == "saveAttachment") {
                        "Save failed."
                    } else {
                        "Share failed."
                    }
                    result.error(code, exception.message ?: fallbackMessage, null)
                }
            }

            else -> result.notImplemented()
        }
            else -> when (call.method) {
            "startRecording" -> {
                try {
                    // The descriptor from the activity is passed to Dart unchanged, and any
                    // exception becomes RECORD_START_FAILED.
                    val descriptor = activity.startVoiceRecording()
                    result.success(descriptor)
                } catch (exception: Exception) {
                    result.error("RECORD_START_FAILED", exception.message ?: "Recording could not start.", null)
                }
            }

            "stopRecording" -> {
                try {
                    // cancel defaults to false and is handed to stopVoiceRecording, which decides
                    // what cancelling does.
                    val cancel = call.getOptionalBoolean("cancel")
                    val descriptor = activity.stopVoiceRecording(cancel)
                    result.success(descriptor)
                } catch (exception: Exception) {
                    result.error("RECORD_STOP_FAILED", exception.message ?: "Recording could not stop.", null)
                }
            }

            "playCue" -> {
                // Any kind other than "cancel", including a missing one, gives the 45 ms pulse;
                // "cancel" gives 90 ms.
                val kind = call.getOptionalString("kind") ?: "start"
                try {
                    val durationMs = when (kind) {
                        "cancel" -> 90L
                        else -> 45L
                    }
                    // Android 12 and later get the vibrator through VibratorManager. The one-shot
                    // effect is used from Android 8, and the raw duration call before that.
                    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        activity.getSystemService(VibratorManager::class.java).defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffects.createOneShot(durationMs))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(durationMs)
                    }
                } catch (_: Exception) {
                    // Ошибки вибрации игнорируются.
                }
                // Replies success whether or not the vibration ran.
                result.success(null)
            }

            else -> result.notImplemented()
        }
        }
    }
}
