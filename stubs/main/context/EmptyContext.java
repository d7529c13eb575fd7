// Stand-in for the coroutine library's empty context.
package context;

public final class EmptyContext implements ExecutionContext {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }

    @Override
    public ContextElement getElement(Object key) {
        return null;
    }

    @Override
    public ExecutionContext withoutKey(Object key) {
        return this;
    }

    @Override
    public ExecutionContext combine(ContextElement element) {
        return element;
    }
}
