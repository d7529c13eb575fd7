// Stand-in for the coroutine library's element that sets thread state while a coroutine runs.
package coroutines;

import context.ContextElement;

public interface ThreadStateElement extends ContextElement {
}
