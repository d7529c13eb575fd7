// Stand-in for the media library's UDP data channel: a real datagram socket on a local port.
package channels;

import datasource.SourceException;
import datasource.SourceSpec;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class UdpChannel implements DataChannel {
    public final Source source = new Source();

    // The channel on the neighbouring port that belongs with this one.
    public UdpChannel pairedChannel;

    public int getLocalPort() {
        return source.socket == null ? -1 : source.socket.getLocalPort();
    }

    @Override
    public void close() {
        source.close();
    }

    /** The receiving end: a socket bound to the spec's port. */
    public static final class Source {
        private DatagramSocket socket;

        public void open(SourceSpec spec) throws SourceException {
            DatagramSocket opened = null;
            try {
                opened = new DatagramSocket(null);
                opened.bind(new InetSocketAddress(spec.port));
                socket = opened;
            } catch (IOException | SecurityException e) {
                // A port that is taken or may not be listened on fails the open alike.
                if (opened != null) {
                    opened.close();
                }
                throw new SourceException(e);
            }
        }

        void close() {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }
}
