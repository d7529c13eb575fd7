// Stand-in for Firebase Messaging's FirebaseMessaging: the app's handle on its push token.
package com.google.firebase.messaging;

import com.valsaza.webrtc.audio.DeferredTask;

import storage.Store;
import tasks.CompletionCallback;

public final class FirebaseMessaging {
    /** The token store, there once the instance is set up. */
    public static Store store;
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            store = new Store();
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The stored token; the push server issues one when none is stored yet. */
    public synchronized String blockingGetToken() {
        String token = store.getToken();
        if (token == null) {
            token = PushServer.issueToken();
            store.setToken(token);
        }
        return token;
    }

    /** Gets the token on a worker thread; the task completes with it. */
    public CompletionCallback.Task getToken() {
        CompletionCallback callback = new CompletionCallback();
        new Thread(new DeferredTask(4, this, callback)).start();
        return callback.task;
    }
}
