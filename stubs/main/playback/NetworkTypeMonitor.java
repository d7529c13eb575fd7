// Stand-in for the media library's network type monitor: the current network type code.
package playback;

import java.util.concurrent.Executor;

public final class NetworkTypeMonitor {
    public final Executor executor;
    public volatile int networkType;

    public NetworkTypeMonitor(Executor executor) {
        this.executor = executor;
    }

    public void updateNetworkType(int networkType) {
        this.networkType = networkType;
    }
}
