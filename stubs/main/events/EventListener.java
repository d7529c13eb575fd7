// Stand-in for a library's event listener: an event type with its payload.
package events;

public interface EventListener {
    void onEvent(int type, Object payload);
}
