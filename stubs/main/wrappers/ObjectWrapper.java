// Stand-in for Play services' object wrapper: a binder that carries a value within the process.
package wrappers;

import android.os.Binder;

public final class ObjectWrapper extends Binder {
    public final Object value;

    public ObjectWrapper(Object value) {
        this.value = value;
    }
}
