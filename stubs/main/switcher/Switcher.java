// Stand-in for a library's switch: reports activations to its listener until deactivated.
package switcher;

public final class Switcher {
    public Listener listener;

    public Switcher(Listener listener) {
        this.listener = listener;
    }

    /** Stops reporting: the listener is let go. */
    public void deactivate() {
        listener = null;
    }
}
