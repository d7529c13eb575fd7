// Stand-in for Play services' binder stub base: a Binder that hands its calls to onTransact(code, data, reply).
package rpc;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RpcStub extends Binder {
    private final String descriptor;

    protected RpcStub(String descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the call range are the Binder's own (interface, dump, ping).
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(descriptor);
        return onTransact(code, data, reply);
    }

    /** Handles one call; false when the code is not this interface's. */
    public abstract boolean onTransact(int code, Parcel data, Parcel reply);
}
