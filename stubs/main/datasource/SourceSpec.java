// Stand-in for the media library's data-source internals: where a source opens (a local port).
package datasource;

public final class SourceSpec {
    public final int port;

    public SourceSpec(int port) {
        this.port = port;
    }
}
