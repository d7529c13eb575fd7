// Stand-in for the media library's state update: the next state from the current one.
package functions;

public interface StateUpdate {
    Object apply(Object state);
}
