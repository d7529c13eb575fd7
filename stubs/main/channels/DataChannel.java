// Stand-in for the media library's data channel: an open channel, closed when done.
package channels;

import java.io.Closeable;

public interface DataChannel extends Closeable {
}
