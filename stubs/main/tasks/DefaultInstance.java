// Stand-in for a task library's plain task instance.
package tasks;

public final class DefaultInstance implements Instance {
}
