// Stand-in for the media library's state hand-over: shows a new state on the dispatcher's thread.
package playback;

import state.StateHolder;

public final class StateUpdateTask implements Runnable {
    public final StateHolder holder;
    public final Object state;
    public final int kind;

    public StateUpdateTask(StateHolder holder, Object state, int kind) {
        this.holder = holder;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void run() {
        holder.shown = state;
    }
}
