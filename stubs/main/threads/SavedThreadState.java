// Stand-in for the coroutine library's thread state saved while thread-state elements are applied.
package threads;

public final class SavedThreadState {
}
