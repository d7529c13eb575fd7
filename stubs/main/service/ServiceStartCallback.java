// Stand-in for the media library's failure of the content itself, which no retry can fix.
package service;

import java.io.IOException;

public final class ServiceStartCallback extends IOException {
}
