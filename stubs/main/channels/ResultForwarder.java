// Stand-in for the plugin library's result forwarder: the channel result a value goes to.
package channels;

import io.flutter.plugin.common.MethodChannel;

public final class ResultForwarder {
    public final MethodChannel.Result result;

    public ResultForwarder(MethodChannel.Result result) {
        this.result = result;
    }
}
