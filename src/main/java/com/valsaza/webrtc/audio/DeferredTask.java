/*
 * Bundles many small jobs into one Runnable: `which` selects the job, and `target` and `argument`
 * supply its two inputs. The jobs cover audio device selection, handing results to helper types,
 * filling tasks from a blocking token fetch or a producer, storing the AudioManager, updating
 * shared state, tracking network type, and releasing wake and WiFi locks. Some jobs lead to
 * others: job 9 registers a receiver that is built with code 3. Jobs 11 and 13 start new threads
 * that run jobs 12 and 14, and job 14 falls to the default branch.
 */
package com.valsaza.webrtc.audio;

import state.StateHolder;

import tasks.CompletionCallback;

import functions.StateUpdate;

import receivers.ActionReceiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.valsaza.webrtc.utils.AnyThreadResult;
import com.valsaza.webrtc.utils.AnyThreadSink;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicBoolean;

import channels.ResultForwarder;

import locks.LockManager;

import messaging.IntentDispatcher;
import messaging.ResultProducer;

import media.AudioManagerHolder;

import playback.HandlerPoster;
import playback.LockHolder;
import playback.NetworkTypeMonitor;
import playback.ReadySignal;
import playback.StateUpdateTask;
import playback.TelephonyDisplayCallback;

// Runs one of several deferred tasks, chosen by {@code which}, on its two arguments.
public final class DeferredTask implements Runnable {

    /**
     * Values 0 to 13 each have their own case. Any other value, including a negative one, runs the
     * WiFi lock release in the default branch.
     */
    public final int which;

    /**
     * The first input; its expected type depends on which.
     */
    public final Object target;

    /**
     * The second input; its expected type also depends on which.
     */
    public final Object argument;

    /**
     * Stores its three inputs without checking them against each other.
     */
    public DeferredTask(int which, Object target, Object argument) {
        this.which = which;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each code expects target and argument of specific types; a wrong pair is only caught by a
        // ClassCastException when run, not when constructed.
        switch (this.which) {
            case 0:
                AudioSwitchManager.select((AudioSwitchManager) this.target, (Class) this.argument);
                return;
            case 1:
                AnyThreadResult.deliver((AnyThreadResult) this.target, this.argument);
                return;
            case 2:
                AnyThreadSink.deliver((AnyThreadSink) this.target, this.argument);
                return;
            case 3:
                ((IntentDispatcher) this.target).dispatch((Intent) this.argument);
                return;
            case 4:
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
                CompletionCallback callback = (CompletionCallback) this.argument;
                try {
                    // blockingGetToken blocks the calling thread until the token arrives. Any
                    // failure is put on the callback's task, so a waiter sees an exception instead
                    // of waiting forever.
                    callback.complete(firebaseMessaging.blockingGetToken());
                    return;
                } catch (Exception e) {
                    callback.task.setException(e);
                    return;
                }
            case 5:
                ResultProducer producer = (ResultProducer) this.target;
                CompletionCallback producerCallback = (CompletionCallback) this.argument;
                try {
                    // Same pattern as case 4: the producer's result, or its exception, completes
                    // the callback's task.
                    producerCallback.complete(producer.produce());
                    return;
                } catch (Exception e) {
                    producerCallback.task.setException(e);
                    return;
                }
            case 6:
                ResultForwarder forwarder = (ResultForwarder) this.target;
                // Hands the argument to the forwarder's result as a success value.
                forwarder.result.success(this.argument);
                return;
            case 7:
                Context context = (Context) this.target;
                ReadySignal readySignal = (ReadySignal) this.argument;
                // The AudioManager is stored in the static holder before the signal opens, so a
                // thread woken by open finds the field already set.
                AudioManagerHolder.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                readySignal.open();
                return;
            case 8:
                StateHolder stateHolder = (StateHolder) this.target;
                StateUpdate update = (StateUpdate) this.argument;
                // The update is applied to the current value and written back first. The new value
                // is posted through the handler only if its looper thread is still alive;
                // otherwise the state changes silently.
                Object newState = stateHolder.value = update.apply(stateHolder.value);
                HandlerPoster poster = (HandlerPoster) stateHolder.dispatcher;
                StateUpdateTask updateTask = new StateUpdateTask(stateHolder, newState, 1);
                if (poster.handler.getLooper().getThread().isAlive()) {
                    poster.post(updateTask);
                    return;
                }
                return;
            case 9:
                NetworkTypeMonitor monitor = (NetworkTypeMonitor) this.target;
                IntentFilter intentFilter = new IntentFilter();
                // Listens for connectivity broadcasts. The receiver built with code 3 wraps the
                // monitor, and case 10 later reads that monitor back from receiver.target.
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                ((Context) this.argument).registerReceiver(new ActionReceiver(3, monitor), intentFilter);
                return;
            case 10:
                ActionReceiver receiver = (ActionReceiver) this.target;
                Context receiverContext = (Context) this.argument;
                NetworkTypeMonitor networkMonitor = (NetworkTypeMonitor) receiver.target;
                // The network type code stays 0 when there is no ConnectivityManager or a
                // SecurityException is thrown. Type 1 gives 2, 6 gives 5 and 9 gives 7, and other
                // types give 8. Types 0, 4 and 5 go by subtype: 13 gives 5, 18 gives 2, and an
                // unlisted subtype gives 6. For example, type 0 with subtype 13 yields 5.
                ConnectivityManager connectivityManager = (ConnectivityManager) receiverContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Map the active network to a network type code.
                int networkType = 0;
                if (connectivityManager != null) {
                    try {
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            switch (activeNetworkInfo.getType()) {
                                case 0:
                                case 4:
                                case 5:
                                    switch (activeNetworkInfo.getSubtype()) {
                                        case 1:
                                        case 2:
                                            networkType = 3;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 14:
                                        case 15:
                                        case 17:
                                            networkType = 4;
                                            break;
                                        case 13:
                                            networkType = 5;
                                            break;
                                        case 18:
                                            networkType = 2;
                                            break;
                                        case 20:
                                            // Subtype 20 gives 9 only from API 29; on older
                                            // versions the code stays 0.
                                            if (Build.VERSION.SDK_INT >= 29) {
                                                networkType = 9;
                                            }
                                            break;
                                        default:
                                            networkType = 6;
                                            break;
                                    }
                                    break;
                                case 1:
                                    networkType = 2;
                                    break;
                                case 6:
                                    networkType = 5;
                                    break;
                                case 9:
                                    networkType = 7;
                                    break;
                                default:
                                    networkType = 8;
                                    break;
                            }
                        } else {
                            // Reached when there is no active network or it is not connected.
                            networkType = 1;
                        }
                    } catch (SecurityException ignored) {
                    }
                }
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    // The telephony callback reports the refined type; if it cannot be registered, keep type 5.
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) receiverContext.getSystemService(Context.TELEPHONY_SERVICE);
                        // getClass throws NullPointerException when no TelephonyManager is
                        // returned. That is a RuntimeException, so the catch below reports 5.
                        telephonyManager.getClass();
                        TelephonyDisplayCallback displayCallback = new TelephonyDisplayCallback(networkMonitor);
                        // The callback is registered and then unregistered at once, and this path
                        // returns without calling updateNetworkType. Any refined type must come
                        // from the callback.
                        telephonyManager.registerTelephonyCallback(networkMonitor.executor, displayCallback);
                        telephonyManager.unregisterTelephonyCallback(displayCallback);
                        return;
                    } catch (RuntimeException e) {
                        networkMonitor.updateNetworkType(5);
                        return;
                    }
                }
                networkMonitor.updateNetworkType(networkType);
                return;
            case 11:
                // Does nothing unless the flag is set. Otherwise the release runs as job 12 on a
                // new thread.
                LockManager wakeLockManager = ((LockHolder) this.target).lockManager;
                AtomicBoolean wakeLockFlag = (AtomicBoolean) this.argument;
                // getClass throws NullPointerException at once if the holder has no lock manager.
                wakeLockManager.getClass();
                if (wakeLockFlag.get()) {
                    new Thread(new DeferredTask(12, wakeLockManager, wakeLockFlag), "ExoPlayer:WakeLockManager").start();
                    return;
                }
                return;
            case 12:
                LockManager lockManager = (LockManager) this.target;
                AtomicBoolean releaseFlag = (AtomicBoolean) this.argument;
                // The flag is checked again under the manager's monitor, so a flag cleared before
                // this thread gets the lock stops the release. A null lock is skipped.
                synchronized (lockManager) {
                    if (releaseFlag.get()) {
                        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) lockManager.lock;
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                    }
                }
                return;
            // Same as case 11 for the WiFi lock, with the release in the default branch.
            case 13:
                LockManager wifiLockManager = ((LockHolder) this.target).lockManager;
                AtomicBoolean wifiLockFlag = (AtomicBoolean) this.argument;
                wifiLockManager.getClass();
                if (wifiLockFlag.get()) {
                    new Thread(new DeferredTask(14, wifiLockManager, wifiLockFlag), "ExoPlayer:WifiLockManager").start();
                    return;
                }
                return;
            default:
                LockManager wifiLockOwner = (LockManager) this.target;
                AtomicBoolean wifiReleaseFlag = (AtomicBoolean) this.argument;
                // Like case 12: under the owner's monitor, the WiFi lock is released only if the
                // flag is still set and a lock exists.
                synchronized (wifiLockOwner) {
                    if (wifiReleaseFlag.get()) {
                        WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) wifiLockOwner.lock;
                        if (wifiLock != null) {
                            wifiLock.release();
                        }
                    }
                }
                return;
        }
    }
}
