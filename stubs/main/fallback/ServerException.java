// Stand-in for the media library's loader internals: an unexpected failure inside the loader.
package fallback;

import java.io.IOException;

public final class ServerException extends IOException {
}
