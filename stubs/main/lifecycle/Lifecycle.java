// Stand-in for a library's lifecycle callbacks, with the clock its steps are timed by.
package lifecycle;

public interface Lifecycle {
    void finish();

    void release();

    long getTime();
}
