/*
 * Robolectric tests for the helpers MessageNotifier exposes. They check retry decisions and delays
 * for HTTP codes and exception chains, and Google-package checks against the certificate
 * whitelist. They also cover certificate binder calls and equality, paired even/odd UDP channels,
 * crypto engines, scheduler specs and importance mapping, media initializers, and the switcher
 * callback and dialog cancel listener.
 */
package app.push;

import static app.push.MessageNotifier.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.pm.*;
import android.content.res.AssetFileDescriptor;
import android.media.*;
import android.os.*;
import app.callchannel.ResultCallback;
import channels.UdpChannel;
import datasource.*;
import fallback.*;
import java.io.*;
import java.net.DatagramSocket;
import java.security.Permission;
import java.util.*;
import javax.crypto.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import priority.Priority;
import retry.RetryInfo;
import scheduling.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    final MessageNotifier notifier = new MessageNotifier();

    /**
     * Wraps the throwable and attempt number in a RetryInfo and returns the wait that
     * getRetryDelay computes.
     */
    static long delay(Throwable t, int n) { return getRetryDelay(new RetryInfo(t, n)); }

    /**
     * Builds a RetryState from the remaining counts and an HTTP failure with the given code on
     * attempt 1. It renders the decision as kind/duration, or null when there is none.
     */
    static String policy(int code, int... left) {
        var d = getRetryPolicy(new RetryState(left), new RetryInfo(new HttpException(code), 1));
        return d == null ? null : d.kind + "/" + d.durationMs;
    }

    @Test
    public void retryPolicyAndDelay() {
        // Every listed status gets the same answers, so within this set the outcome depends only
        // on the remaining counts.
        for (int code : new int[] {403, 404, 410, 416, 500, 503}) {
            assertEquals("1/300000", policy(code, 1, 1));
            assertEquals("2/60000", policy(code, 0, 1));
            assertNull(policy(code, 0, 0));
        }
        // 401 is outside that set and gets no decision even when both counts remain.
        assertNull(policy(401, 1, 1));
        for (IOException e : new IOException[] {new service.ServiceStartCallback(), new FileNotFoundException(),
                new ConnectivityException(), new ServerException(), new ErrorException(2008)}) {
            // The same value comes back when the exception is nested two causes deep, so
            // getRetryDelay looks through the cause chain.
            assertEquals(Long.MIN_VALUE + 1, delay(e, 9));
            assertEquals(Long.MIN_VALUE + 1, delay(new IOException(new IOException(e)), 9));
        }
        // Error code 2007, unlike 2008, is retried at once with no delay.
        assertEquals(0, delay(new ErrorException(2007), 1));
        // For a plain IOException the delay grows with the attempt number.
        assertEquals(2000, delay(new IOException(), 3));
        assertEquals(5000, delay(new IOException(), 9));
    }

    /**
     * The package has a single signature built from the certificate's bytes and zero application
     * flags, so it is not marked as a system app.
     */
    static PackageInfo pkg(String name, CertificateData cert) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.signatures = new Signature[] {new Signature(cert.getCertificateBytes())};
        return p;
    }

    @Test
    public void googleCertificateAndPackage() {
        CertificateData[] all = CertificateWhitelist.entries;
        var store = pkg("com.android.vending", all[1]);
        // With zero flags the store name is rejected. Marking it an updated system app lets entry
        // 1 match.
        assertFalse(isGooglePackage(store));
        store.applicationInfo.flags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertSame(all[1], matchGoogleCertificate(store, all));
        assertTrue(isGooglePackage(store) && isGooglePackage(pkg("com.google.android.gms", all[0])));
        // With the same signature and zero flags, a different package name is accepted, so here
        // the name alone changes the outcome.
        assertTrue(isGooglePackage(pkg("other", all[1])));
        // Two signatures, even identical ones, give no match.
        store.signatures = new Signature[] {store.signatures[0], store.signatures[0]};
        assertNull(matchGoogleCertificate(store, all));
        // Null signatures lead to rejection rather than an exception.
        store.signatures = null;
        assertFalse(isGooglePackage(store));
    }

    /**
     * Sends a call carrying the expected interface token. Codes 1 and 2 must be handled and code 3
     * must be refused.
     */
    static Parcel call(CertificateData cert, int code) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.common.internal.ICertData");
        assertEquals(code < 3, cert.transact(code, data, reply, 0));
        return reply;
    }

    @Test
    public void certificateTransactionsAndEquals() throws Exception {
        CertificateData cert = CertificateWhitelist.entries[0];
        byte[] bytes = cert.getCertificateBytes();
        Parcel reply = call(cert, 1);
        reply.readException();
        // Code 1 replies with the certificate bytes wrapped in an ObjectWrapper binder.
        assertArrayEquals(bytes, (byte[]) ((wrappers.ObjectWrapper) reply.readStrongBinder()).value);
        reply = call(cert, 2);
        reply.readException();
        // Code 2 replies with the certificate's hash code.
        assertEquals(cert.hashCode(), reply.readInt());
        call(cert, 3);
        // Equality goes by content: a copy of the bytes is equal, and one cut to 26 bytes is not.
        assertEquals(cert, new SignatureCertificate(bytes.clone()));
        assertNotEquals(cert, new SignatureCertificate(Arrays.copyOf(bytes, 26)));
        // Another side's certificate data, known only through the interface
        assertEquals(cert, new certs.CertificateInterface() {
            public int getHash() { return cert.hashCode(); }
            public wrappers.ObjectWrapper getWrappedBytes() { return new wrappers.ObjectWrapper(bytes.clone()); }
        });
    }

    @Test
    public void createChannelPairsEvenPortWithNeighbour() throws Exception {
        for (int i = 0; i < 6; i++) {
            // Each run gets an even port with its pair on the next port up. Both are closed so
            // later binds can reuse them.
            var even = (UdpChannel) notifier.createChannel(0);
            assertEquals(0, even.getLocalPort() % 2);
            assertEquals(even.getLocalPort() + 1, even.pairedChannel.getLocalPort());
            even.close();
            even.pairedChannel.close();
        }
        // The second port is refused: the first must be closed.
        int[] refused = {0};
        // All other permission checks pass. Listening on a nonzero port throws, and that port is
        // recorded.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkListen(int port) {
                if (port != 0) { refused[0] = port; throw new SecurityException(); }
            }
        });
        try {
            assertThrows(SourceException.class, () -> notifier.createChannel(0));
        } finally {
            // Reset in finally so a failed assertion cannot leave the manager in place for other
            // tests.
            System.setSecurityManager(null);
        }
        // XOR with 1 gives the other port of the pair; for example, 50001 gives 50000. This bind
        // succeeds only if the first channel was closed after the refusal.
        new DatagramSocket(refused[0] ^ 1).close();
    }

    @Test
    public void enginesSchedulerAndImportance() throws Exception {
        // A DH engine comes from the instance built with 12, and an HMAC engine from the default
        // one.
        assertTrue(new MessageNotifier(12).getInstance("DH", null) instanceof KeyAgreement);
        assertTrue(notifier.getInstance("HmacSHA256", null) instanceof Mac);
        // The scheduler keeps a spec for every Priority. The lowest waits for device idle and the
        // highest is delayed 1000 ms.
        var specs = ((JobScheduler) notifier.get()).specs;
        assertEquals(EnumSet.allOf(Priority.class), specs.keySet());
        assertEquals(Set.of(Trigger.DEVICE_IDLE), specs.get(Priority.VERY_LOW).flags);
        assertEquals(1000L, specs.get(Priority.HIGHEST).delayMs);
        // Both tested importance values come back lowered by one.
        assertEquals(6, notifier.resolveImportance(7));
        assertEquals(3, notifier.resolveImportance(4));
    }

    @Test
    public void mediaInitializersByVariant() throws Exception {
        // 268435456 is ParcelFileDescriptor.MODE_READ_ONLY.
        var pfd = ParcelFileDescriptor.open(File.createTempFile("med", ""), 268435456);
        FileDescriptor fd = pfd.getFileDescriptor();
        // The shadow returns "slice" for key 7 only for offset 2 and length 3. Reading it back
        // proves initializeRetriever passed the asset's offset and length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd, 2, 3), 7, "slice");
        // The extractor shadow has one track for the whole descriptor, with no offset.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(fd), new MediaFormat(), new byte[0]);
        var r = new MediaMetadataRetriever();
        new MessageNotifier(26).initializeRetriever(r, new AssetFileDescriptor(pfd, 2, 3));
        assertEquals("slice", r.extractMetadata(7));
        var x = new MediaExtractor();
        notifier.initializeExtractor(x, pfd);
        assertEquals(1, x.getTrackCount());
    }

    @Test
    public void switcherBranchAndCancelListener() {
        int[] activations = {0};
        switcher.Switcher owner = new switcher.Switcher(() -> activations[0]++);
        // A second true, even after a false, does not run the activation again.
        for (boolean on : new boolean[] {true, false, true}) new ResultCallback(1, owner).invoke(on);
        assertEquals(1, activations[0]);
        Dialog dialog = new Dialog(RuntimeEnvironment.getApplication());
        dialog.show();
        // After onCancel, the cancel listener leaves the dialog showing.
        new CancelDialogListener().onCancel(dialog);
        assertTrue(dialog.isShowing());
    }
}
