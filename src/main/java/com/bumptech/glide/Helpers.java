package com.bumptech.glide;

import android.os.Bundle;

import app.callchannel.CallInfo;

import java.io.Closeable;

public final class Helpers {
    /** The call from the extras of an incoming call (the keys of the incoming-call notification). */
    public static CallInfo callInfoFrom(Bundle extras) {
        return new CallInfo(
                extras.getString("incomingCallSessionId", ""),
                extras.getString("incomingCallConversationId", ""),
                extras.getString("incomingCallCallId"),
                extras.getString("incomingCallTitle", ""),
                extras.getString("incomingCallKind", "audio"));
    }

    /** Closes, ignoring any failure. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
