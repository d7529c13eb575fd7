// Stand-in for a library's listener set, made empty on demand.
package listeners;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerNotifier extends CopyOnWriteArrayList<Object> {
}
