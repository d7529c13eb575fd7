// Stand-in for the coroutine library's key of the dispatcher element.
package context;

public final class InterceptorKey {
    public static final InterceptorKey KEY = new InterceptorKey();

    private InterceptorKey() {
    }
}
