// Stand-in for the media library's data-source internals: a read failure with its error code.
package datasource;

import java.io.IOException;

public class ErrorException extends IOException {
    public final int code;

    public ErrorException(int code) {
        super("Data source error " + code);
        this.code = code;
    }
}
