// Stand-in for Firebase Messaging's FirebaseMessaging: the app's handle on its push token.
package com.google.firebase.messaging;

import com.valsaza.webrtc.audio.b_2;

import storage.Store;
import tasks.CompletionCallback;

public final class FirebaseMessaging {
    /** The token store, there once the instance is set up. */
    public static Store k;
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            k = new Store();
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The stored token; the push server issues one when none is stored yet. */
    public synchronized String a() {
        String token = k.getToken();
        if (token == null) {
            token = PushServer.issueToken();
            k.setToken(token);
        }
        return token;
    }

    /** Gets the token on a worker thread; the task completes with it. */
    public CompletionCallback.Task getToken() {
        CompletionCallback callback = new CompletionCallback();
        new Thread(new b_2(4, this, callback)).start();
        return callback.task;
    }
}
