// Stand-in for the media library's broadcast receiver; kind 3 re-reads the network type for its monitor.
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaza.webrtc.audio.DeferredTask;

import playback.NetworkTypeMonitor;

public final class ActionReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public ActionReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 3) {
            ((NetworkTypeMonitor) target).executor.execute(new DeferredTask(10, this, context));
        }
    }
}
