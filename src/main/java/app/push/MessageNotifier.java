package app.push;

import datasource.ConnectivityException;
import datasource.ErrorException;
import datasource.HttpException;
import datasource.SourceException;
import datasource.SourceSpec;

import retry.RetryInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import channels.ChannelFactory;
import channels.DataChannel;
import channels.FallbackChannelFactory;
import channels.UdpChannel;

import permissions.PermissionListener;

import modelloading.ModelLoaderFactory;

import permissionresults.PermissionResultListener;

import crypto.ConfigurableFactory;

import events.EventListener;

import fallback.RetryState;
import fallback.ServerException;

import decision.RetryDecision;


import priority.Priority;

import scheduling.JobScheduler;
import scheduling.JobSpec;
import scheduling.Trigger;


import lifecycle.Lifecycle;

import kotlin.jvm.internal.Intrinsics;

import loaders.Factory;
import loaders.Loader;
import loaders.LoaderWrapper;
import loaders.Registry;
import loaders.StreamSource;

import media.Marker;

import streams.StreamUtils;

import android.text.TextUtils;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;

import service.ServiceStartCallback;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import tasks.DefaultInstance;
import tasks.Handle;
import tasks.Instance;
import tasks.TaskListener;

import listeners.ListenerNotifier;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;

import org.json.JSONObject;

/**
 * Static helpers for direct-message notifications, combined with one object that implements many
 * small factory and listener interfaces. Conversation ids live in the
 * "direct_message_notification_conversations" string set of the "na_svyazi_call_watch"
 * preferences: saveConversation adds ids, and cancelDirectMessageNotifications cancels
 * notifications and removes ids, using notificationId to map an id to a notification number.
 * shouldNotify keeps a JSON map of sender:message keys with timestamps in the same preferences, so
 * that repeats within two hours are suppressed. The final variant field, set at construction,
 * picks the branch taken by getInstance, create, initializeRetriever and initializeExtractor.
 */
public final class MessageNotifier implements PermissionListener, ModelLoaderFactory,
    PermissionResultListener, MethodChannel.MethodCallHandler, ChannelFactory, ConfigurableFactory,
    EventListener, TaskListener, Lifecycle, Factory, Marker {

  /**
   * A null or empty conversationId cancels every saved conversation, any active notification
   * tagged "direct_message" and the untagged id 4114, then deletes the stored set; any other id
   * cancels only that conversation's notifications and drops it from the set.
   */
  public static void cancelDirectMessageNotifications(Context context, String conversationId) {
    Intrinsics.checkNotNullParameter(context, "context");
    final NotificationManager notificationManager =
        context.getSystemService(NotificationManager.class);
    final SharedPreferences prefs = context.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE);
    final String KEY = "direct_message_notification_conversations";
    final Set<String> conversations =
        prefs.getStringSet(KEY, Collections.emptySet());
    final String THIS_TAG = "direct_message";
    if (conversationId == null || TextUtils.isEmpty(conversationId)) {
      // Iterates over a copy made by toSet, so the stored set is not touched while being read.
      final Iterator iterator = (conversations != null
          ? CollectionsKt.toSet(conversations)
          : Collections.emptySet()).iterator();
      while (iterator.hasNext()) {
        final String id = (String) iterator.next();
        Intrinsics.checkNotNull(id);
        final int notificationId = notificationId(id);
        // Android keys a notification by tag plus id, so the tagged and untagged forms are
        // cancelled separately.
        notificationManager.cancel(THIS_TAG, notificationId);
        notificationManager.cancel(notificationId);
      }
      // Also sweeps active notifications with the tag, catching any whose conversation id was
      // never saved.
      final StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
      Intrinsics.checkNotNullExpressionValue(activeNotifications, "getActiveNotifications(...)");
      for (final StatusBarNotification sbn : activeNotifications) {
        if (Intrinsics.areEqual(sbn.getTag(), THIS_TAG)) {
          notificationManager.cancel(sbn.getTag(), sbn.getId());
        }
      }
      // 4114 equals the offset added in notificationId.
      notificationManager.cancel(4114);
      prefs.edit().remove(KEY).apply();
    } else {
      final int notificationId = notificationId(conversationId);
      notificationManager.cancel(THIS_TAG, notificationId);
      notificationManager.cancel(notificationId);
      final StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
      Intrinsics.checkNotNullExpressionValue(activeNotifications, "getActiveNotifications(...)");
      for (final StatusBarNotification sbn : activeNotifications) {
        // Only notifications that carry both the tag and this conversation's computed id are
        // cancelled.
        if (Intrinsics.areEqual(sbn.getTag(), THIS_TAG) && sbn.getId() == notificationId) {
          notificationManager.cancel(sbn.getTag(), sbn.getId());
        }
      }
      // Copied into a new LinkedHashSet because the set returned by getStringSet must not be
      // modified in place.
      final Set<String> updatedConversations =
          conversations != null ?
              new LinkedHashSet<>(conversations) :
              new LinkedHashSet<>();
      // Writes back only when the id was actually present, so an unknown id causes no preferences
      // write.
      if (updatedConversations.remove(conversationId)) {
        prefs.edit().putStringSet(KEY, updatedConversations).apply();
      }
    }
  }

  /**
   * Masking keeps the low 28 bits, so the sum is never negative and cannot overflow: a hash of -1
   * gives 268435455 + 4114 = 268439569, and the range is 4114 to 268439569.
   */
  public static int notificationId(final String conversationId) {
    Intrinsics.checkNotNullParameter(conversationId, "conversationId");
    return (conversationId.hashCode() & 0xfffffff) + 4114;
  }

  /**
   * The cause must be an IOException, or the cast throws. Only an HttpException with status 403,
   * 404, 410, 416, 500 or 503 yields a decision: type 1 with 300000 ms if retryState allows
   * attempt 1, otherwise type 2 with 60000 ms if allowed. Every other case returns null.
   */
  public static RetryDecision getRetryPolicy(
      final RetryState retryState,
      final RetryInfo retryInfo
  ) {
    final IOException cause = (IOException) retryInfo.cause;
    if (cause instanceof HttpException) {
      final int responseCode = ((HttpException) cause).statusCode;
      if (responseCode == 403 || responseCode == 404 || responseCode == 410 ||
          responseCode == 416 || responseCode == 500 || responseCode == 503) {
        if (retryState.allowsAttempt(1)) {
          return new RetryDecision(1, 300000L);
        }
        if (retryState.allowsAttempt(2)) {
          return new RetryDecision(2, 60000L);
        }
      }
    }
    return null;
  }

  public static long getRetryDelay(final RetryInfo retryInfo) {
    // Walks the whole cause chain, so a matching exception wrapped inside another still counts.
    for (Throwable ourError = (IOException) retryInfo.cause; ourError != null;
        ourError = ourError.getCause()) {
      if ((ourError instanceof ServiceStartCallback) || 
          (ourError instanceof FileNotFoundException) ||
          (ourError instanceof ConnectivityException) ||
          (ourError instanceof ServerException) ||
          ((ourError instanceof ErrorException) &&
          ((ErrorException)ourError).code == 2008)) {
        // Returned as soon as any link matches, before the attempt-based delay is computed.
        return Long.MIN_VALUE + 1;
      }
    }
    // Adds 1000 ms per attempt after the first, capped at 5000. Attempt 1 gives 0, attempt 3 gives
    // 2000, attempt 10 gives 5000, and an attemptCount of 0 gives -1000.
    return Math.min((retryInfo.attemptCount - 1) * 1000, 5000);
  }

  public static void saveConversation(final Service service, final String conversationId) {
    // Null or empty ids are ignored.
    if (TextUtils.isEmpty(conversationId)) {
      return;
    }
    final SharedPreferences prefs = service.getSharedPreferences(
        "na_svyazi_call_watch", Context.MODE_PRIVATE
    );
    final String KEY = "direct_message_notification_conversations";
    final Set<String> conversations = prefs.getStringSet(KEY, Collections.emptySet());
    final Set<String> updatedConversations =
        conversations != null ? 
            new LinkedHashSet<>(conversations) :
            new LinkedHashSet<>();
    // Adding an id that is already present leaves the set unchanged, but the set is still written
    // back.
    updatedConversations.add(conversationId);
    prefs.edit().putStringSet(KEY, updatedConversations).apply();
  }

  public static final CertificateData matchGoogleCertificate(final PackageInfo packageInfo,
      final CertificateData... certData) {

    // Null signatures or any count other than one return null without matching.
    final Signature[] signatures = packageInfo.signatures;
    if (signatures == null) {
      return null;
    } if (signatures.length != 1) {
      Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
      return null;
    }
    // The single signature is wrapped, and the first candidate whose equals accepts it is
    // returned, so the order of candidates decides ties.
    final SignatureCertificate certificate = new SignatureCertificate(packageInfo.signatures[0].toByteArray());
    for (int index = 0; index < certData.length; index++) {
      if (certData[index].equals(certificate)) {
        return certData[index];
      }
    }
    return null;
  }

  /**
   * Null packages, or packages without signatures, give false. The two listed package names are
   * checked against the whole whitelist only when they are system apps (FLAG_SYSTEM or
   * FLAG_UPDATED_SYSTEM_APP); otherwise only against entries[0]. All other package names use the
   * whole whitelist.
   */
  public static final boolean isGooglePackage(final PackageInfo packageInfo) {

    // Stays true for every package name except the two checked below, which selects the whole
    // whitelist.
    boolean isGenuine = true;
    if (packageInfo != null) {
      if ("com.android.vending".equals(packageInfo.packageName) ||
          "com.google.android.gms".equals(packageInfo.packageName)) {
        
          final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
          // A missing applicationInfo counts as not a system app.
          isGenuine = applicationInfo != null && (applicationInfo.flags
              & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
      }
    }
    return packageInfo != null && packageInfo.signatures != null && (isGenuine
        ? matchGoogleCertificate(packageInfo, CertificateWhitelist.entries)
        : matchGoogleCertificate(packageInfo, CertificateWhitelist.entries[0])) != null;
  }

  // Selects which of the shared implementations this instance serves.
  public final int variant;

  /**
   * The field is final, so the variant cannot change after construction.
   */
  public MessageNotifier(final int variant) {
    this.variant = variant;
  }

  public MessageNotifier() {
    // 29 matches no case in any switch here, so every switch takes its default branch: Mac,
    // ListenerNotifier and ParcelFileDescriptor.
    variant = 29;
  }

  public static MessageNotifier instance;

  /**
   * Returns true only the first time a sender:message pair is seen within 7200000 ms (two hours).
   * Synchronized, so concurrent calls on the same instance cannot both record one key. A null
   * messageId fails the parameter check, and that failure is rethrown through sneakyThrow.
   */
  public synchronized boolean shouldNotify(final Service service, final String senderId,
                                           final String messageId) {
    try {
      Intrinsics.checkNotNullParameter(messageId, "messageId");
      if (TextUtils.isEmpty(senderId) || TextUtils.isEmpty(messageId))
        return false;

      final long now = System.currentTimeMillis();
      final SharedPreferences prefs =
        service.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE);
      final String trackingKey = senderId + ":" + messageId;
      JSONObject entries;
      try {
        final String jsonString = prefs.getString("notified_message_ids", null);
        entries = new JSONObject(jsonString != null ? jsonString : "{}");
      } catch (final Exception e) {
        // Stored JSON that cannot be parsed is replaced by an empty map, which discards the
        // earlier history.
        entries = new JSONObject();
      }
      final Iterator<String> localIterator = entries.keys();
      Intrinsics.checkNotNullExpressionValue(localIterator, "keys(...)");
      // Keys are copied into a list first, so entries.remove does not run against the live key
      // iterator.
      for (final String key : SequencesKt.toList(
          SequencesKt.asSequence(localIterator))) {
        // optLong gives 0 for a non-numeric value, so such an entry looks ancient and is pruned.
        if (now - entries.optLong(key, 0L) > 7200000L) {
          entries.remove(key);
        }
      }
      // A duplicate still saves the map, so the pruning above is kept.
      if (entries.has(trackingKey)) {
        prefs.edit().putString("notified_message_ids", entries.toString()).apply();
        return false;
      }
      entries.put(trackingKey, now);
      prefs.edit().putString("notified_message_ids", entries.toString()).apply();
      return true;
    } catch (final Throwable thrown) {
      // Rethrows any failure unchanged, including checked exceptions.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Only validates that the argument is non-null; a request triggers no action.
   */
  @Override
  public void onPermissionsRequested(final List needPermissions) {
    Intrinsics.checkNotNullParameter(needPermissions, "needPermissions");
  }

  @Override
  public void onPermissionsResult(
      final List deniedPermissions,
      final List grantedPermissions,
      final List needPermissions) {
    Intrinsics.checkNotNullParameter(deniedPermissions, "deniedPermissions");
    Intrinsics.checkNotNullParameter(grantedPermissions, "grantedPermissions");
    Intrinsics.checkNotNullParameter(needPermissions, "needPermissions");
  }

  @Override
  public DataChannel createChannel(final int channelId) throws SourceException {
    final UdpChannel firstChannel = new UdpChannel();
    final UdpChannel secondChannel = new UdpChannel();
    boolean isEvenPort = false;
    try {
      final SourceSpec firstSpec = StreamUtils.incomingSpec(0);
      firstChannel.source.open(firstSpec);
      final int localPort = firstChannel.getLocalPort();
      if (localPort % 2 == 0) {
        isEvenPort = true;
      }
      // The paired channel uses the neighbouring port.
      final SourceSpec secondSpec = StreamUtils.incomingSpec(isEvenPort ? localPort + 1 : localPort - 1);
      secondChannel.source.open(secondSpec);
      if (isEvenPort) {
        firstChannel.pairedChannel = secondChannel;
        return firstChannel;
      }
      secondChannel.pairedChannel = firstChannel;
      return secondChannel;
    } catch (final IOException e) {
      com.bumptech.glide.Helpers.closeQuietly(firstChannel);
      com.bumptech.glide.Helpers.closeQuietly(secondChannel);
      throw e;
    }
  }

  @Override
  public Object getInstance(final String algorithm, final Provider provider)
      throws NoSuchAlgorithmException {
    // Variant 12 gives a KeyAgreement and every other variant a Mac; a null provider falls back to
    // the default provider lookup.
    switch (variant) {
      case 12:
        return provider == null
            ? KeyAgreement.getInstance(algorithm)
            : KeyAgreement.getInstance(algorithm, provider);
      default:
        return provider == null
            ? Mac.getInstance(algorithm)
            : Mac.getInstance(algorithm, provider);
    }
  }

  @Override
  public Object create() {
    // Variant 2 returns an empty ArrayList, and every other variant a new ListenerNotifier.
    switch (variant) {
      case 2:
        return new ArrayList<>();
      default:
        return new ListenerNotifier();
    }
  }

  @Override
  public ChannelFactory fallbackFactory() {
    return new FallbackChannelFactory();
  }

  @Override
  public void setHandle(final Handle handle) {}

  /**
   * Builds a JobScheduler whose clock is a variant-21 MessageNotifier reading wall-clock time,
   * with one JobSpec each for DEFAULT, HIGHEST and VERY_LOW. Only VERY_LOW requires the
   * DEVICE_IDLE trigger.
   */
  @Override
  public Object get() {
    final MessageNotifier clock = new MessageNotifier(21);
    final HashMap map = new HashMap<>();
    final Set set = Collections.EMPTY_SET;
    if (set == null) {
      throw new NullPointerException("Null flags");
    }
    final JobSpec defaultSpec = new JobSpec(30000L, 86400000L, set);
    map.put(Priority.DEFAULT, defaultSpec);
    if (set == null) {
      throw new NullPointerException("Null flags");
    }
    final JobSpec highestSpec = new JobSpec(1000L, 86400000L, set);
    map.put(Priority.HIGHEST, highestSpec);
    if (set == null) {
      throw new NullPointerException("Null flags");
    }
    final Trigger[] triggers = {Trigger.DEVICE_IDLE};
    final Set idleFlags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(triggers)));
    if (idleFlags == null) {
      throw new NullPointerException("Null flags");
    }
    final JobSpec veryLowSpec = new JobSpec(86400000L, 86400000L, idleFlags);
    map.put(Priority.VERY_LOW, veryLowSpec);
    // Throws unless the map holds at least as many keys as Priority has values, so adding a
    // Priority constant requires a matching JobSpec here.
    if (map.keySet().size() < Priority.values().length) {
      throw new IllegalStateException("Not all priorities have been configured");
    }
    return new JobScheduler(clock, map);
  }

  @Override
  public void finish() {}

  @Override
  public void release() {}

  @Override
  public void onEvent(final int type, final Object payload) {}

  @Override
  public Loader build(final Registry registry) {
    // Reuses the registry's StreamSource-to-InputStream loader, wrapped with the argument 1.
    return new LoaderWrapper(registry.build(StreamSource.class, InputStream.class), 1);
  }

  @Override
  public long getTime() {
    // Wall-clock milliseconds, which also serves as the clock for the scheduler built in get.
    return System.currentTimeMillis();
  }

  @Override
  public void initializeRetriever(final MediaMetadataRetriever retriever, final Object source) {
    // Variant 26 expects an AssetFileDescriptor and passes its offset and length, so only that
    // region is read. Other variants expect a ParcelFileDescriptor, and a source of the wrong type
    // fails the cast.
    switch (variant) {
      case 26: {
        final AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
            descriptor.getLength());
        return;
      }
      default:
        retriever.setDataSource(((ParcelFileDescriptor) source).getFileDescriptor());
        return;
    }
  }

  @Override
  public void initializeExtractor(final MediaExtractor extractor, final Object source)
      throws IOException {
    // Same source-type rule as initializeRetriever; an IOException from setDataSource propagates
    // to the caller.
    switch (variant) {
      case 26: {
        final AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
        extractor.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
            descriptor.getLength());
        return;
      }
      default:
        extractor.setDataSource(((ParcelFileDescriptor) source).getFileDescriptor());
        return;
    }
  }

  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
    // Every method call gets a null success reply, whatever method is named.
    result.success(null);
  }

  public int resolveImportance(final int importance) {
    // 7 maps to 6, and any other value maps to 3.
    return importance == 7 ? 6 : 3;
  }

  @Override
  public Instance createInstance(final int id, final int type) {
    // Both arguments are ignored, and each call returns a new DefaultInstance.
    return new DefaultInstance();
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast is unchecked under erasure, so the original throwable leaves unchanged, and the
    // declared return value is never produced.
    throw (T) thrown;
  }
}
