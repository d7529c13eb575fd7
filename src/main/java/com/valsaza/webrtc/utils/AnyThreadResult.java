package com.valsaza.webrtc.utils;

import io.flutter.plugin.common.MethodChannel;

// A channel result answered from any thread: the answer is posted to the main thread
// (DeferredTask code 1), where deliver hands it on.
public final class AnyThreadResult {

    public final MethodChannel.Result result;

    public AnyThreadResult(MethodChannel.Result result) {
        this.result = result;
    }

    // Runs on the main thread.
    public static void deliver(AnyThreadResult r, Object value) {
        r.result.success(value);
    }
}
