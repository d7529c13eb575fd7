/*
 * Each test builds its objects, hands them with a number to DeferredTask, runs it and checks what
 * changed. The main looper is idled by hand wherever a result arrives through a broadcast or a
 * posted message, so those assertions come after the idle call. The coroutine test calls FoldStep
 * directly, with keys and elements built in this class.
 */
package com.valsaza.webrtc.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.net.wifi.WifiManager;
import android.os.*;
import android.telephony.TelephonyManager;
import functions.StateUpdate;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.coroutines.*;
import kotlinx.coroutines.ThreadContextElement;
import locks.LockManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import playback.*;
import state.StateHolder;

@RunWith(RobolectricTestRunner.class)
public class AudioPartsTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void networkTypeFromConnectivityBroadcasts() {
        // Runnable::run as the executor runs each task at once on the calling thread, so no work
        // is left pending when the assertion reads networkType.
        var monitor = new NetworkTypeMonitor(Runnable::run);
        new DeferredTask(9, monitor, ctx).run();
        var cm = shadowOf(ctx.getSystemService(ConnectivityManager.class));
        var tm = shadowOf(ctx.getSystemService(TelephonyManager.class));
        // type (-1: none), subtype, display override (3: 5G), code
        int[][] cases = {{-1, 0, 0, 1}, {1, 0, 0, 2}, {0, 1, 0, 3}, {4, 3, 0, 4}, {0, 13, 0, 5},
                {5, 13, 3, 9}, {0, 18, 0, 2}, {0, 20, 0, 9}, {0, 16, 0, 6}, {9, 0, 0, 7}, {7, 0, 0, 8}};
        for (int[] c : cases) {
            cm.setActiveNetworkInfo(c[0] < 0 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, c[0], c[1], true, NetworkInfo.State.CONNECTED));
            // The display info always reports network type 13 and only its override changes
            // between rows. The row {5, 13, 3, 9} is the only one with override 3, and it expects
            // code 9, the same code the row {0, 20, 0, 9} expects.
            tm.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(13, c[2]));
            ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Broadcasts are delivered through the main looper, so without this idle the assertion
            // would read the code left by the previous row.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[3], monitor.networkType);
        }
    }

    @Test
    public void lockReleases() throws Exception {
        var wake = ctx.getSystemService(PowerManager.class).newWakeLock(1, "t");
        var wifi = ctx.getSystemService(WifiManager.class).createWifiLock("t");
        LockManager wakes = new LockManager(), wifis = new LockManager();
        wakes.lock = wake;
        wifis.lock = wifi;
        wake.acquire();
        wifi.acquire();
        // With false passed, the task must leave the acquired wake lock held.
        new DeferredTask(12, wakes, new AtomicBoolean(false)).run();
        assertTrue(wake.isHeld());
        var on = new AtomicBoolean(true);
        new DeferredTask(11, new LockHolder(wakes), on).run();
        new DeferredTask(13, new LockHolder(wifis), on).run();
        // Release is awaited for up to 5 s (500 polls of 10 ms), so the locks need not be released
        // by the time run() returns.
        for (int i = 0; i < 500 && (wake.isHeld() || wifi.isHeld()); i++) Thread.sleep(10);
        assertFalse(wake.isHeld() || wifi.isHeld());
    }

    @Test
    public void stateUpdateIsStoredAndPosted() {
        var holder = new StateHolder(1, new HandlerPoster(new Handler(Looper.getMainLooper())));
        // The update maps the stored 1 to 2. value is checked before the looper idles, so it must
        // be stored inside run(), while shown changes only once the posted message runs.
        new DeferredTask(8, holder, (StateUpdate) s -> (Integer) s + 1).run();
        assertEquals(2, holder.value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, holder.shown);
    }

    /**
     * Each anonymous key is its own object, so elements made under A and under B never replace
     * each other.
     */
    static final CoroutineContext.Key<CoroutineContext.Element> A = new CoroutineContext.Key<>() {},
            B = new CoroutineContext.Key<>() {};

    /**
     * Elements differ only by key and by the name toString gives, which FoldStep(1) joins into
     * strings such as "a, i".
     */
    static CoroutineContext.Element el(CoroutineContext.Key<?> key, String name) {
        return new AbstractCoroutineContextElement(key) {
            public String toString() { return name; }
        };
    }

    /**
     * Under ContinuationInterceptor.Key, the folds treat this element as the interceptor. It hands
     * the continuation back unchanged, and its name is i.
     */
    static class Interceptor extends AbstractCoroutineContextElement implements ContinuationInterceptor {
        Interceptor() { super(ContinuationInterceptor.Key); }
        public <T> Continuation<T> interceptContinuation(Continuation<? super T> c) { return (Continuation<T>) c; }
        public void releaseInterceptedContinuation(Continuation<?> c) {}
        public String toString() { return "i"; }
    }

    /**
     * A thread context element that neither sets nor restores anything, used only for FoldStep(6)
     * and FoldStep(7) to count or pick out.
     */
    static class ThreadElement extends AbstractCoroutineContextElement implements ThreadContextElement<Object> {
        ThreadElement(CoroutineContext.Key<?> key) { super(key); }
        public Object updateThreadContext(CoroutineContext context) { return null; }
        public void restoreThreadContext(CoroutineContext context, Object state) {}
    }

    @Test
    public void foldSteps() {
        var a = el(A, "a");
        FoldStep plus = new FoldStep(2), names = new FoldStep(1);
        // Adding an element to the empty context gives back that same element instance.
        assertSame(a, plus.invoke(EmptyCoroutineContext.INSTANCE, a));
        // The interceptor stays last, and an element under a key already there replaces it.
        var ai = (CoroutineContext) plus.invoke(new Interceptor(), a);
        assertEquals("a, i", ai.fold("", names));
        assertEquals("a2, i", ((CoroutineContext) plus.invoke(ai, el(A, "a2"))).fold("", names));
        assertEquals("a, b, i", ((CoroutineContext) plus.invoke(ai, el(B, "b"))).fold("", names));
        var t = new ThreadElement(A);
        var t2 = new ThreadElement(B);
        // FoldStep(6) returns the element itself when the state is 0, turns two such elements into
        // the count 2, and adds one to a count, so 2 with t gives 3.
        assertSame(t, new FoldStep(6).invoke(0, t));
        assertEquals(2, new FoldStep(6).invoke(t, t2));
        assertEquals(3, new FoldStep(6).invoke(2, t));
        // FoldStep(7) keeps the first element t over t2, and gives null for a null state with the
        // plain element a.
        assertSame(t, new FoldStep(7).invoke(t, t2));
        assertNull(new FoldStep(7).invoke(null, a));
    }
}
