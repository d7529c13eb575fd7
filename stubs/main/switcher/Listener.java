// Stand-in for a library's switch listener: told when the switch is activated.
package switcher;

public interface Listener {
    void onActivated();
}
