// Stand-in for the Firebase Cloud Messaging push server: issues tokens and delivers to the app's messaging service.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Map;

public final class PushServer {
    private static int issued;

    /** A token not issued before. */
    static synchronized String issueToken() {
        issued++;
        return String.format("fcm-%012d", issued);
    }

    /** Delivers a data message to the app's messaging service. */
    public static void send(Context context, Map<String, String> data) {
        Intent intent = serviceIntent(context, FirebaseMessagingService.ACTION_MESSAGE);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        context.startService(intent);
    }

    /** Gives the app a new token: the SDK stores it and hands it to the service's onNewToken. */
    public static void newToken(Context context, String token) {
        FirebaseMessaging.getInstance();
        FirebaseMessaging.store.setToken(token);
        context.startService(serviceIntent(context, FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token));
    }

    // The service the app declares for messaging events.
    private static Intent serviceIntent(Context context, String action) {
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGE).setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(query, 0);
        if (service == null) {
            throw new IllegalStateException("No messaging service declared");
        }
        return new Intent(action).setClassName(context.getPackageName(), service.serviceInfo.name);
    }
}
