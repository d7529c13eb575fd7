// Stand-in for the media library's stream helpers: specs for incoming streams.
package streams;

import datasource.SourceSpec;

public final class StreamUtils {
    /** A spec for receiving on the given local port; 0 lets the system pick one. */
    public static SourceSpec incomingSpec(int port) {
        return new SourceSpec(port);
    }
}
