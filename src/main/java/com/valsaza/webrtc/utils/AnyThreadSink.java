package com.valsaza.webrtc.utils;

import kotlin.jvm.functions.Function1;

// An event sink fed from any thread: each event is posted to the main thread
// (DeferredTask code 2), where deliver hands it on.
public final class AnyThreadSink {

    public final Function1 sink;

    public AnyThreadSink(Function1 sink) {
        this.sink = sink;
    }

    // Runs on the main thread.
    public static void deliver(AnyThreadSink s, Object event) {
        s.sink.invoke(event);
    }
}
