// Stand-in for the Flutter engine's BinaryMessenger: keeps each channel's handler and lets the
// Dart-side stand-in call a method on a channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Calls a method as the Dart side would; the reply fills in when the handler answers. */
    public Reply invoke(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No handler on channel " + channel);
        }
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** What the platform side answered: a value, an error, or not implemented; none while pending. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        private void answer() {
            if (answered) {
                throw new IllegalStateException("Reply already submitted");
            }
            answered = true;
        }

        @Override
        public void success(Object result) {
            answer();
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answer();
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answer();
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!answered) return "pending";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "ok " + value;
        }
    }
}
