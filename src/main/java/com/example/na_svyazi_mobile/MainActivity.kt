/*
 * Hosts the Flutter UI and serves four method channels (call audio, call watch, file saving, voice
 * recording), each through a CallChannelHandler that receives this activity and an integer.
 * Lifecycle callbacks write a foreground flag into the "na_svyazi_call_watch" preferences,
 * broadcast the change, and start CallWatchService when the activity pauses. Launch and new
 * intents go to NativeCallConnectionService, have any message-notification conversation stored,
 * and, for incoming calls, get lock-screen window flags. Voice recording keeps recorder,
 * recordingFile and recordingStartTime in step, setting and clearing them together. On older
 * Android a storage save can wait in pendingSave until the permission result arrives.
 */
package com.example.na_svyazi_mobile

import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.callchannel.CallChannelHandler
import app.callchannel.PendingSaveRequest
import app.push.MessageNotifier
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import org.json.JSONObject

class MainActivity : FlutterActivity() {
  val callWatchChannel = "na_svyazi/call_watch"
  val callAudioChannel = "na_svyazi/call_audio"
  val voiceRecorderChannel = "na_svyazi/voice_recorder"
  val fileSaverChannel = "na_svyazi/file_saver"
  /**
   * Preferences key under which storeNotificationConversation writes a JSON object with
   * conversationId and messageId.
   */
  val pendingNotificationKey = "pending_notification_conversation"
  /**
   * onRequestPermissionsResult ignores results carrying any other request code.
   */
  val storagePermissionRequestCode = 4107
  /**
   * Holds at most one save that is waiting on the storage permission. Its result is answered once,
   * either by the permission callback or with SAVE_CANCELLED in onDestroy.
   */
  var pendingSave: PendingSaveRequest? = null
  val mainHandler = Handler(Looper.getMainLooper())
  var mediaPlayer: MediaPlayer? = null
  var toneGenerator: ToneGenerator? = null
  /**
   * releaseAudioResources removes this runnable from mainHandler and then forgets it.
   */
  var pendingRunnable: Runnable? = null
  /**
   * A non-null recorder means a recording is active, and startVoiceRecording refuses to start a
   * second one while it is set.
   */
  var recorder: MediaRecorder? = null
  var recordingFile: File? = null
  /**
   * Wall-clock milliseconds at which recording started, or 0 when idle. stopVoiceRecording
   * subtracts it to get durationMs.
   */
  var recordingStartTime: Long = 0

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    val messenger = flutterEngine.dartExecutor.binaryMessenger
    // Every channel gets its own handler bound to this activity; the handlers differ only in the
    // integer argument.
    MethodChannel(messenger, callAudioChannel).setMethodCallHandler(CallChannelHandler(this, 0))
    MethodChannel(messenger, callWatchChannel).setMethodCallHandler(CallChannelHandler(this, 1))
    MethodChannel(messenger, fileSaverChannel).setMethodCallHandler(CallChannelHandler(this, 2))
    MethodChannel(messenger, voiceRecorderChannel).setMethodCallHandler(CallChannelHandler(this, 3))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // This call runs both before super.onCreate and as the final step. Each time it does nothing
    // unless the intent carries incomingCallSessionId.
    applyIncomingCallWindowFlags(intent)
    super.onCreate(savedInstanceState)
    // While this activity is focused, the hardware volume keys adjust the ring stream.
    volumeControlStream = AudioManager.STREAM_RING
    NaSvyaziFirebaseMessagingService.ensureMessageChannel(this)
    NativeCallConnectionService.registerPhoneAccount(this)
    NativeCallConnectionService.handleIntent(this, intent)
    storeNotificationConversation(intent)
    applyIncomingCallWindowFlags(intent)
  }

  override fun onDestroy() {
    // The fields are cleared first, so the recording state reads idle even if stopping fails. Each
    // cleanup step has its own try, so one failure does not skip the rest, and the unfinished file
    // is deleted.
    val activeRecorder = recorder
    val activeRecordingFile = recordingFile
    recorder = null
    recordingFile = null
    recordingStartTime = 0
    try {
      activeRecorder?.stop()
    } catch (_: Exception) {
    }
    try {
      activeRecorder?.release()
    } catch (_: Exception) {
    }
    try {
      activeRecordingFile?.delete()
    } catch (_: Exception) {
    }
    releaseAudioResources()
    // The waiting Dart call gets SAVE_CANCELLED so it is not left unanswered once the activity is
    // gone.
    pendingSave?.result?.error("SAVE_CANCELLED", "Save was cancelled.", null)
    pendingSave = null
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later reads of intent return this intent instead of the launch one.
    setIntent(intent)
    NativeCallConnectionService.handleIntent(this, intent)
    storeNotificationConversation(intent)
    applyIncomingCallWindowFlags(intent)
  }

  override fun onPause() {
    setAppForeground(false)
    super.onPause()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != storagePermissionRequestCode) {
      return
    }
    // If a permission result arrives with no pending save, it is dropped.
    val request = pendingSave ?: return
    val result = request.result
    // pendingSave is cleared before saving, so a later saveFile is accepted even if this save
    // throws.
    pendingSave = null
    // Only the first entry is checked, because saveFile requests a single permission. An empty
    // array, as for an interrupted request, counts as denied.
    val granted = grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
    if (!granted) {
      result.error("PERMISSION_DENIED", "Storage permission was denied.", null)
      return
    }
    try {
      val path = saveFileToPublicStorage(request.fileName, request.contentType, request.bytes)
      result.success(path)
    } catch (error: Exception) {
      result.error("SAVE_FAILED", error.message ?: "Save failed.", null)
    }
  }

  override fun onResume() {
    super.onResume()
    setAppForeground(true)
    MessageNotifier.cancelDirectMessageNotifications(this, null)
  }

  fun applyIncomingCallWindowFlags(intent: Intent?) {
    // Comparing with true treats a null intent and a missing extra the same way.
    if (intent?.hasExtra("incomingCallSessionId") != true) {
      return
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Incoming calls must be visible over the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
      // If the keyguard dismissal fails, the error is swallowed, and the show-when-locked and
      // turn-screen-on settings already made still apply.
      try {
        val keyguardManager = getSystemService(KeyguardManager::class.java)
        keyguardManager.requestDismissKeyguard(this, null)
      } catch (_: Exception) {
      }
    } else {
      // Below API 27 the same effect comes from window flags.
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      )
    }
  }

  fun setAppForeground(isForeground: Boolean) {
    getSharedPreferences("na_svyazi_call_watch", MODE_PRIVATE)
      .edit()
      .putBoolean("app_foreground", isForeground)
      .apply()
    if (isForeground) {
      sendBroadcast(Intent("com.example.na_svyazi_mobile.APP_FOREGROUND"))
    } else {
      sendBroadcast(Intent("com.example.na_svyazi_mobile.APP_BACKGROUND"))
      // Going to the background also starts CallWatchService with the APP_BACKGROUND action, as a
      // foreground service where supported.
      startWatchService("com.example.na_svyazi_mobile.APP_BACKGROUND", startForeground = true)
    }
  }

  fun startWatchService(action: String, startForeground: Boolean) {
    val intent = Intent(this, CallWatchService::class.java).setAction(action)
    // A foreground-service start is only used on API 26 and later; earlier versions use a plain
    // startService.
    if (startForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ContextCompat.startForegroundService(this, intent)
    } else {
      startService(intent)
    }
  }

  fun clearSessionAndStopWatchService() {
    // Removes the tokens and the user id, resets app_foreground to true, and then stops the watch
    // service.
    getSharedPreferences("na_svyazi_call_watch", MODE_PRIVATE)
      .edit()
      .remove("access_token")
      .remove("refresh_token")
      .remove("current_user_id")
      .putBoolean("app_foreground", true)
      .apply()
    stopService(Intent(this, CallWatchService::class.java))
  }

  @Throws(IOException::class)
  fun startVoiceRecording(): Map<String, Any?> {
    if (recorder != null) {
      throw IllegalStateException("Recording is already active.")
    }

    val directory = File(cacheDir, "voice_messages")
    if (!directory.exists() && !directory.mkdirs()) {
      throw IllegalStateException("Cannot create voice cache directory.")
    }
    // The name is unique per millisecond, and the file lives in the cache under voice_messages.
    val file = File(directory, "voice-${System.currentTimeMillis()}.m4a")
    // The Context constructor of MediaRecorder exists from API 31; older versions use the
    // no-argument one.
    val newRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      MediaRecorder(this)
    } else {
      @Suppress("DEPRECATION")
      MediaRecorder()
    }

    newRecorder.apply {
      // MediaRecorder needs this order: source, then output format, then encoder settings, then
      // output file. The result is AAC in an MPEG-4 container at 44.1 kHz and 64 kbps.
      setAudioSource(MediaRecorder.AudioSource.MIC)
      setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      setAudioSamplingRate(44_100)
      setAudioEncodingBitRate(64_000)
      setOutputFile(file.absolutePath)
      try {
        prepare()
        start()
      } catch (error: Exception) {
        // A recorder that never started is freed here, with its partial file.
        release()
        file.delete()
        throw error
      }
    }

    // The fields are set only after start succeeds, so a failed start leaves recorder null and a
    // new attempt is allowed.
    recorder = newRecorder
    recordingFile = file
    recordingStartTime = System.currentTimeMillis()
    return mapOf("path" to file.absolutePath)
  }

  fun stopVoiceRecording(discard: Boolean): Map<String, Any?>? {
    // Returns null when nothing is recording, which is the same value as a discarded recording.
    val activeRecorder = recorder ?: return null
    val activeFile = recordingFile
    // Duration is taken from the wall clock before stopping. For example, a start at 10000 and a
    // stop at 10400 give 400 ms, which the check below rejects.
    val durationMs = System.currentTimeMillis() - recordingStartTime
    recorder = null
    recordingFile = null
    recordingStartTime = 0
    var stopError: Exception? = null
    try {
      activeRecorder.stop()
    } catch (error: Exception) {
      stopError = error
    } finally {
      // The recorder is released even when stop throws.
      activeRecorder.release()
    }

    // Discarding takes priority, so any stop error is dropped and the file is removed.
    if (discard) {
      activeFile?.delete()
      return null
    }
    if (stopError != null) {
      activeFile?.delete()
      throw stopError
    }
    // Empty files and recordings under half a second are rejected.
    if (activeFile == null || !activeFile.exists() || activeFile.length() <= 0 || durationMs < 500) {
      activeFile?.delete()
      throw IllegalStateException("Recording is too short.")
    }

    return mapOf(
      "path" to activeFile.absolutePath,
      "fileName" to activeFile.name,
      "sizeBytes" to activeFile.length(),
      "durationMs" to durationMs,
    )
  }

  fun storeNotificationConversation(intent: Intent?) {
    if (intent == null) return
    val payloadType = intent.getStringExtra("type")
    // The id is taken from notificationConversationId, or from conversationId only when type is
    // "message.created". When neither gives a non-blank id, the method returns and any earlier
    // stored value stays.
    val conversationId = intent.getStringExtra("notificationConversationId")
      ?: if (payloadType == "message.created") intent.getStringExtra("conversationId") else null
    if (conversationId.isNullOrBlank()) return
    val messageId = intent.getStringExtra("notificationMessageId")
      ?: intent.getStringExtra("messageId")
    // Overwrites any earlier pending conversation; a missing message id is stored as an empty
    // string.
    getSharedPreferences("na_svyazi_call_watch", MODE_PRIVATE)
      .edit()
      .putString(
        pendingNotificationKey,
        JSONObject()
          .put("conversationId", conversationId)
          .put("messageId", messageId ?: "")
          .toString(),
      )
      .apply()
  }

  fun releaseAudioResources() {
    pendingRunnable?.let { mainHandler.removeCallbacks(it) }
    pendingRunnable = null
    toneGenerator?.release()
    toneGenerator = null
    try {
      // Reading isPlaying and calling stop can throw when the player is in an invalid state, so
      // both sit inside the try and release still runs.
      if (mediaPlayer?.isPlaying == true) {
        mediaPlayer?.stop()
      }
    } catch (_: Exception) {
    }
    mediaPlayer?.release()
    mediaPlayer = null
  }

  fun vibrate() {
    try {
      val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val manager = getSystemService(VibratorManager::class.java)
        manager.defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Produces a single 260 ms pulse at default amplitude. Any error, such as a missing
        // vibrator service, is swallowed.
        vibrator.vibrate(VibrationEffect.createOneShot(260, VibrationEffect.DEFAULT_AMPLITUDE))
      } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(260)
      }
    } catch (_: Exception) {
    }
  }

  @Throws(IOException::class)
  fun saveFile(
    fileName: String,
    contentType: String,
    bytes: ByteArray,
    result: MethodChannel.Result,
  ) {
    // The permission is only needed below API 29; from Q on, saveFileToPublicStorage writes
    // through MediaStore.
    val shouldRequestStoragePermission =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          android.content.pm.PackageManager.PERMISSION_GRANTED
    if (shouldRequestStoragePermission) {
      // Only one request can wait for the permission, so a second caller gets SAVE_IN_PROGRESS at
      // once.
      if (pendingSave != null) {
        result.error("SAVE_IN_PROGRESS", "Another save is already in progress.", null)
        return
      }
      pendingSave = PendingSaveRequest(fileName, contentType, bytes, result)
      // The result is answered later by onRequestPermissionsResult.
      requestPermissions(
        arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
        storagePermissionRequestCode,
      )
      return
    }

    // If the write throws, the exception propagates to the caller and result is not answered here.
    val path = saveFileToPublicStorage(fileName, contentType, bytes)
    result.success(path)
  }

  @Throws(IOException::class)
  fun shareFile(fileName: String, contentType: String, bytes: ByteArray) {
    val sharedDirectory = File(cacheDir, "shared_attachments")
    if (!sharedDirectory.exists() && !sharedDirectory.mkdirs()) {
      throw IllegalStateException("Cannot create share cache directory.")
    }
    // Top-level files from earlier shares are deleted before writing, so only the newest
    // attachment stays in this folder.
    sharedDirectory.listFiles()?.forEach { file ->
      if (file.isFile) {
        try {
          file.delete()
        } catch (_: Exception) {
        }
      }
    }
    // The name is checked so the file cannot land outside sharedDirectory.
    val file = resolveChildFile(sharedDirectory, fileName)
    file.outputStream().use { output -> output.write(bytes) }

    // The content URI uses the authority made of the package name plus ".fileprovider".
    val uri = FileProvider.getUriForFile(
      this,
      "${applicationContext.packageName}.fileprovider",
      file,
    )
    val normalizedContentType = normalizeMimeType(contentType)
    val intent = Intent(Intent.ACTION_SEND).apply {
      type = normalizedContentType
      putExtra(Intent.EXTRA_STREAM, uri)
      // The receiving app gets read access to this one URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(Intent.createChooser(intent, "Поделиться"))
  }

  @Throws(IOException::class)
  fun saveFileToPublicStorage(
    fileName: String,
    contentType: String,
    bytes: ByteArray,
  ): String {
    val normalizedContentType = normalizeMimeType(contentType)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val resolver = applicationContext.contentResolver
      // The collection is chosen from the normalized type. For example, "Image/PNG; x=1" becomes
      // "image/png" and goes to Images under Pictures/На связи; anything that is neither image nor
      // video goes to Downloads.
      val isImage = normalizedContentType.startsWith("image/")
      val isVideo = normalizedContentType.startsWith("video/")
      val collection = when {
        isImage -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        isVideo -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
      }
      val subfolder = "/На связи"
      val relativePath = when {
        isImage -> android.os.Environment.DIRECTORY_PICTURES + subfolder
        isVideo -> android.os.Environment.DIRECTORY_MOVIES + subfolder
        else -> android.os.Environment.DIRECTORY_DOWNLOADS + subfolder
      }
      val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, normalizedContentType)
        put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        // IS_PENDING 1 hides the item from other apps until the bytes are written and it is reset
        // to 0 below.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
      val itemUri = resolver.insert(collection, values)
        ?: throw IllegalStateException("Cannot create media item.")
      try {
        resolver.openOutputStream(itemUri)?.use { stream ->
          stream.write(bytes)
        } ?: throw IllegalStateException("Cannot open output stream.")
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(itemUri, values, null, null)
      } catch (error: Exception) {
        // If writing fails, the half-created item is deleted before the error is rethrown.
        resolver.delete(itemUri, null, null)
        throw error
      }
      // On Q and later the return value is the relative folder, not a full path; the older branch
      // returns an absolute path.
      return relativePath
    }

    val publicDirectoryName = when {
      normalizedContentType.startsWith("image/") -> android.os.Environment.DIRECTORY_PICTURES
      normalizedContentType.startsWith("video/") -> android.os.Environment.DIRECTORY_MOVIES
      else -> android.os.Environment.DIRECTORY_DOWNLOADS
    }
    val publicDirectory = File(
      android.os.Environment.getExternalStoragePublicDirectory(publicDirectoryName),
      "На связи",
    )
    if (!publicDirectory.exists() && !publicDirectory.mkdirs()) {
      throw IllegalStateException("Cannot create target directory.")
    }
    val file = resolveChildFile(publicDirectory, fileName)
    file.outputStream().use { stream ->
      stream.write(bytes)
    }
    return file.absolutePath
  }

  @Throws(IOException::class)
  private fun resolveChildFile(directory: File, fileName: String): File {
    // Both paths are canonicalized, so ".." and symlinks are resolved. The name must then sit
    // directly in the directory: "../x" and "a/b.txt" both fail, while "b.txt" passes.
    val base = directory.canonicalFile
    val file = File(base, fileName).canonicalFile
    if (file.parentFile != base) {
      throw IOException("Invalid file name.")
    }
    return file
  }

  companion object {
    @JvmStatic
    fun normalizeMimeType(contentType: String): String {
      // Drops parameters, trims and lowercases the type. For example, "Text/Plain; charset=utf-8"
      // becomes "text/plain", while "" or ";x" falls back to application/octet-stream.
      val normalized = contentType.substringBefore(';').trim().lowercase()
      return normalized.ifEmpty { "application/octet-stream" }
    }
  }
}
