// Stand-in for the media library's player part that owns a lock manager.
package playback;

import locks.LockManager;

public final class LockHolder {
    public final LockManager lockManager;

    public LockHolder(LockManager lockManager) {
        this.lockManager = lockManager;
    }
}
