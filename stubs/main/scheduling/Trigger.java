// Stand-in for the transport library's conditions a scheduled job waits for.
package scheduling;

public enum Trigger {
    DEVICE_IDLE
}
