// Stand-in for the media library's data-source internals: a source that failed to open.
package datasource;

import java.io.IOException;

public final class SourceException extends IOException {
    public SourceException(Throwable cause) {
        super(cause);
    }
}
