// Stand-in for the coroutine library's context: a set of elements, one per key.
package context;

public interface ExecutionContext {
    /** The element under the key, or null. */
    ContextElement getElement(Object key);

    /** This context without the element under the key. */
    ExecutionContext withoutKey(Object key);

    /** This context with the element added, replacing one under the same key. */
    ExecutionContext combine(ContextElement element);
}
