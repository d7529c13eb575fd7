// Stand-in for the transport library's priorities of a scheduled upload.
package priority;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
