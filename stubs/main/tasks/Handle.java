// Stand-in for a task library's handle, given to the listener of its tasks.
package tasks;

public interface Handle {
}
