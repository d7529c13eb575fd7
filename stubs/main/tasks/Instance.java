// Stand-in for a task library's task instance.
package tasks;

public interface Instance {
}
