// Stand-in for the coroutine library's combined context: the rest of the context, then one element.
package context;

public final class JoinedContext implements ExecutionContext {
    public final ExecutionContext left;
    public final ContextElement element;

    public JoinedContext(ExecutionContext left, ContextElement element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public ContextElement getElement(Object key) {
        return element.getKey().equals(key) ? element : left.getElement(key);
    }

    @Override
    public ExecutionContext withoutKey(Object key) {
        if (element.getKey().equals(key)) {
            return left;
        }
        ExecutionContext rest = left.withoutKey(key);
        if (rest == left) {
            return this;
        }
        return rest == EmptyContext.INSTANCE ? element : new JoinedContext(rest, element);
    }

    @Override
    public ExecutionContext combine(ContextElement added) {
        ExecutionContext rest = withoutKey(added.getKey());
        return rest == EmptyContext.INSTANCE ? added : new JoinedContext(rest, added);
    }
}
