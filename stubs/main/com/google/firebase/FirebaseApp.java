// Stand-in for Firebase's app registry: what Firebase has set up in this process.
package com.google.firebase;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.List;

import storage.Store;

public final class FirebaseApp {
    /** The token stores set up in this process: none until the app first asks Firebase for its instance. */
    public static List<Store> getApps() {
        Store store = FirebaseMessaging.store;
        return store == null ? Collections.emptyList() : Collections.singletonList(store);
    }
}
