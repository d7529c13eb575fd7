/*
 * Connects incoming calls to Android's Telecom framework through a self-managed phone account.
 * configure registers the account only while an access token is stored. Telecom then calls
 * onCreateIncomingConnection, which builds a NativeCallConnection from the request extras, stores
 * it in connections by session id and sets it ringing; a failed creation removes that entry.
 * handleIntent separately handles the answer, decline and open actions carried in notification
 * intents.
 */
package com.example.na_svyazi_mobile;

import app.api.ApiClient;
import app.callchannel.CallInfo;
import app.callchannel.NativeCallConnection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

import com.bumptech.glide.Helpers;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class NativeCallConnectionService extends ConnectionService {
    /**
     * A static, thread-safe map from call session id to its live connection, shared across
     * threads. In this class, entries are removed only when connection creation fails.
     */
    public static final ConcurrentHashMap connections = new ConcurrentHashMap();

    public static PhoneAccountHandle getPhoneAccountHandle(Context context) {
        // The handle is built from this service's component and a fixed id, so every call returns
        // an equal handle for registration and incoming calls.
        return new PhoneAccountHandle(new ComponentName(context, NativeCallConnectionService.class), "na_svyazi_calls");
    }

    /** Registers the app's self-managed calling account (Android O and later). */
    public static void registerPhoneAccount(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // With CAPABILITY_SELF_MANAGED the app provides its own call UI instead of the system
        // in-call screen.
        PhoneAccount account = PhoneAccount.builder(getPhoneAccountHandle(context), "На связи")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build();
        context.getSystemService(TelecomManager.class).registerPhoneAccount(account);
    }

    /** Registers the account while a session is stored. */
    public static void configure(Context context) {
        // Without a stored access token nothing is registered.
        if (context.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE).getString("access_token", null) != null) {
            registerPhoneAccount(context);
        }
    }

    /**
     * Takes an incoming call from the intent's extras. A decline goes to the server and stops the
     * alerts; an answered or opened call is kept in pending_native_call for the Dart side.
     */
    public static void handleIntent(Context context, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // A missing intent, missing extras or a missing session id means the intent is ignored.
        if (extras == null || !extras.containsKey("incomingCallSessionId")) {
            return;
        }
        CallInfo info = Helpers.callInfoFrom(extras);
        String action = extras.getString("incomingCallAction");
        // Comparing from the literal side makes a null action fall through safely. A decline
        // reports "declined" and stores no pending call.
        if ("decline".equals(action)) {
            ApiClient.cancelCallNotifications(context);
            ApiClient.reportCallStatus(context, info, "declined");
            return;
        }
        if ("answer".equals(action)) {
            ApiClient.cancelCallNotifications(context);
        } else {
            action = "open";
        }
        NativeCallConnection.rememberPendingCall(context, info, action);
    }

    @Override // android.telecom.ConnectionService
    public final Connection onCreateIncomingConnection(PhoneAccountHandle phoneAccountHandle, ConnectionRequest connectionRequest) {
        Intrinsics.checkNotNullParameter(connectionRequest, "request");
        CallInfo callInfo = Helpers.callInfoFrom(connectionRequest.getExtras());
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        Connection nativeCallConnection = new NativeCallConnection(applicationContext, callInfo);
        // Adding a second request with the same session id replaces the earlier connection.
        // ConcurrentHashMap rejects a null key, so a call without a session id throws here.
        connections.put(callInfo.sessionId, nativeCallConnection);
        nativeCallConnection.setRinging();
        return nativeCallConnection;
    }

    @Override // android.telecom.ConnectionService
    public final void onCreateIncomingConnectionFailed(PhoneAccountHandle phoneAccountHandle, ConnectionRequest connectionRequest) {
        Intrinsics.checkNotNullParameter(connectionRequest, "request");
        // The CallInfo is rebuilt from the request extras only to obtain the session-id key for
        // removal.
        connections.remove(Helpers.callInfoFrom(connectionRequest.getExtras()).sessionId);
        super.onCreateIncomingConnectionFailed(phoneAccountHandle, connectionRequest);
    }
}
