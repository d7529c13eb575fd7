// Stand-in for the media library's fallback channel factory: one UDP channel on any free port, unpaired.
package channels;

import datasource.SourceException;
import streams.StreamUtils;

public final class FallbackChannelFactory implements ChannelFactory {
    @Override
    public DataChannel createChannel(int channelId) throws SourceException {
        UdpChannel channel = new UdpChannel();
        channel.source.open(StreamUtils.incomingSpec(0));
        return channel;
    }

    // The last resort: nothing further to fall back on.
    @Override
    public ChannelFactory fallbackFactory() {
        return null;
    }
}
