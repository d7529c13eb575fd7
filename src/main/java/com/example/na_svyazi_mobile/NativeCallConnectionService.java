package com.example.na_svyazi_mobile;

import app.callchannel.CallInfo;
import app.callchannel.NativeCallConnection;

import android.content.Context;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

import com.bumptech.glide.c;

import java.util.concurrent.ConcurrentHashMap;

import checks.Preconditions;

public final class NativeCallConnectionService extends ConnectionService {
    /**
     * Shared across instances and keyed by sessionId. The failure path removes by the same key,
     * derived from the same extras.
     */
    public static final ConcurrentHashMap connections = new ConcurrentHashMap();

    @Override // android.telecom.ConnectionService
    public final Connection onCreateIncomingConnection(PhoneAccountHandle phoneAccountHandle, ConnectionRequest connectionRequest) {
        Preconditions.checkParameter(connectionRequest, "request");
        CallInfo callInfo = c.p(connectionRequest.getExtras());
        Context applicationContext = getApplicationContext();
        Preconditions.checkValue(applicationContext, "getApplicationContext(...)");
        Connection nativeCallConnection = new NativeCallConnection(applicationContext, callInfo);
        // The connection is put in the map before setRinging, so lookups by session find it as
        // soon as it rings.
        connections.put(callInfo.sessionId, nativeCallConnection);
        nativeCallConnection.setRinging();
        return nativeCallConnection;
    }

    @Override // android.telecom.ConnectionService
    public final void onCreateIncomingConnectionFailed(PhoneAccountHandle phoneAccountHandle, ConnectionRequest connectionRequest) {
        Preconditions.checkParameter(connectionRequest, "request");
        connections.remove(c.p(connectionRequest.getExtras()).sessionId);
        super.onCreateIncomingConnectionFailed(phoneAccountHandle, connectionRequest);
    }
}
