// Stand-in for the media library's data-source internals: the connection may not be made at all (no retry helps).
package datasource;

import java.io.IOException;

public final class ConnectivityException extends IOException {
}
