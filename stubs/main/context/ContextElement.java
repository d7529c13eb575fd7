// Stand-in for the coroutine library's context element: a context of one element under its key.
package context;

public interface ContextElement extends ExecutionContext {
    Object getKey();

    @Override
    default ContextElement getElement(Object key) {
        return getKey().equals(key) ? this : null;
    }

    @Override
    default ExecutionContext withoutKey(Object key) {
        return getKey().equals(key) ? EmptyContext.INSTANCE : this;
    }

    @Override
    default ExecutionContext combine(ContextElement element) {
        return getKey().equals(element.getKey()) ? element : new JoinedContext(this, element);
    }
}
