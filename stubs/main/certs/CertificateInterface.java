// Stand-in for Play services' certificate data interface.
package certs;

import android.os.RemoteException;

import wrappers.ObjectWrapper;

public interface CertificateInterface {
    /** The certificate's hash (transaction 2). */
    int getHash() throws RemoteException;

    /** The certificate bytes, wrapped (transaction 1). */
    ObjectWrapper getWrappedBytes() throws RemoteException;
}
