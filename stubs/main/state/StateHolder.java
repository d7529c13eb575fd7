// Stand-in for the media library's state holder: the latest state, and the dispatcher that hands it to its thread.
package state;

public final class StateHolder {
    public volatile Object value;
    public final Object dispatcher;
    // The state as last taken up on the dispatcher's thread.
    public volatile Object shown;

    public StateHolder(Object value, Object dispatcher) {
        this.value = value;
        this.dispatcher = dispatcher;
    }
}
