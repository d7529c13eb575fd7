// Stand-in for the media library's data-source internals: an HTTP answer that was not a success.
package datasource;

import java.io.IOException;

public final class HttpException extends IOException {
    public final int statusCode;

    public HttpException(int statusCode) {
        super("Response code: " + statusCode);
        this.statusCode = statusCode;
    }
}
