// Stand-in for the coroutine library's dispatcher element, found under InterceptorKey.KEY.
package context;

public interface Interceptor extends ContextElement {
    @Override
    default Object getKey() {
        return InterceptorKey.KEY;
    }
}
