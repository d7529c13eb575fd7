// Stand-in for the media library's handler wrapper: posts work to a handler's thread.
package playback;

import android.os.Handler;

public final class HandlerPoster {
    public final Handler handler;

    public HandlerPoster(Handler handler) {
        this.handler = handler;
    }

    public boolean post(Runnable task) {
        return handler.post(task);
    }
}
