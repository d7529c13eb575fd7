// Stand-in for the media library's display-info callback: refines a 4G network type from what the status bar shows.
package playback;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

public final class TelephonyDisplayCallback extends TelephonyCallback
        implements TelephonyCallback.DisplayInfoListener {
    public final NetworkTypeMonitor monitor;

    public TelephonyDisplayCallback(NetworkTypeMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo displayInfo) {
        int override = displayInfo.getOverrideNetworkType();
        // 5G shown over LTE counts as 5G (9, as for an NR subtype); anything else stays 4G (5).
        boolean nr = override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED;
        monitor.updateNetworkType(nr ? 9 : 5);
    }
}
