// Stand-in for the media library's lock manager: the wake or Wi-Fi lock it holds, if any.
package locks;

public final class LockManager {
    public Object lock;
}
