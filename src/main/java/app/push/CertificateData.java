/*
 * Abstract certificate holder that answers binder transactions and compares itself with other
 * certificate interfaces. The hash is computed once from the constructor's bytes and cached, while
 * subclasses supply the bytes that getCertificateBytes returns. Transaction code 1 replies with
 * those bytes wrapped as a binder, and code 2 replies with the cached hash. Equality checks hashes
 * first, then fetches the other side's wrapped bytes and compares their contents.
 */
package app.push;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import certs.CertificateInterface;

import wrappers.ObjectWrapper;

import rpc.RpcStub;

    public abstract class CertificateData extends RpcStub
            implements CertificateInterface {

        public final int hash;

        public CertificateData(final byte[] certificateBytes) {
            super("com.google.android.gms.common.internal.ICertData");
            // Any array whose length is not exactly 25 is rejected before a hash is stored.
            if (certificateBytes.length != 25) {
                throw new IllegalArgumentException();
            }
            // Content-based hash, so instances built from equal arrays get equal values, which
            // both hashCode and getHash return.
            this.hash = Arrays.hashCode(certificateBytes);
        }

        public static byte[] getAsciiBytes(final String input) {
            try {
                // ISO-8859-1 is a charset every Java platform must support, so the catch branch is
                // not expected to run.
                return input.getBytes("ISO-8859-1");
            } catch (final UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public final boolean onTransact(
                final int transactionCode,
                final Parcel dataInput,
                final Parcel dataOutput
        ) {
            // writeNoException must come before the payload so the caller's reply parsing sees a
            // success header first.
            if (transactionCode == 1) {
                final byte[] certificateBytes = this.getCertificateBytes();
                final ObjectWrapper wrapper = new ObjectWrapper(certificateBytes);
                dataOutput.writeNoException();
                dataOutput.writeStrongBinder(wrapper);
                return true;
            }
            // Codes other than 1 and 2 return false, leaving the transaction unhandled.
            if (transactionCode != 2) {
                return false;
            }
            dataOutput.writeNoException();
            dataOutput.writeInt(hash);
            return true;
        }

        @Override
        public final boolean equals(final Object other) {
            if (!(other instanceof CertificateInterface)) {
                return false;
            }
            try {
                final CertificateInterface externalInterface = (CertificateInterface) other;
                // The hash comparison rejects most mismatches before the remote bytes are fetched.
                if (externalInterface.getHash() != this.hash) {
					return false;
				}
                final byte[] remoteCertificateBytes = (byte[]) externalInterface.getWrappedBytes().value;
                return Arrays.equals(this.getCertificateBytes(), remoteCertificateBytes);
            } catch (final RemoteException e) {
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
                return false;
            }
        }

        @Override
        public final int getHash() {
            return hash;
        }

        @Override
        public final ObjectWrapper getWrappedBytes() {
            return new ObjectWrapper(getCertificateBytes());
        }

        @Override
        public final int hashCode() {
            return hash;
        }

        public abstract byte[] getCertificateBytes();
    }
