// Stand-in for the media library's data-channel factory: opens a channel, and names the factory to fall back on.
package channels;

import datasource.SourceException;

public interface ChannelFactory {
    DataChannel createChannel(int channelId) throws SourceException;

    ChannelFactory fallbackFactory();
}
