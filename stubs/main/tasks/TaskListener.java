// Stand-in for a task library's listener: takes the library's handle and makes an instance per task.
package tasks;

public interface TaskListener {
    void setHandle(Handle handle);

    Instance createInstance(int id, int type);
}
