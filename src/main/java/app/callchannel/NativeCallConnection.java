package app.callchannel;

import android.content.Context;
import android.net.Uri;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import app.api.ApiClient;

import com.example.na_svyazi_mobile.NativeCallConnectionService;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeCallConnection extends Connection {
    public final Context context;
    public final CallInfo info;
    public boolean answered;

    public NativeCallConnection(Context context, CallInfo info) {
        this.context = context;
        this.info = info;
        InputConnectionHelper.setVoipProperties(this);
        setAudioModeIsVoip(true);
        setAddress(Uri.fromParts("sip", info.sessionId, null), TelecomManager.PRESENTATION_ALLOWED);
        String name = info.title;
        if (StringsKt.isBlank(name)) {
            name = "Na svyazi";
        }
        setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
    }

    public void disconnectWithCause(int code) {
        DisconnectCause cause = new DisconnectCause(code);
        setDisconnected(cause);
        destroy();
        NativeCallConnectionService.connections.remove(info.sessionId);
    }

    @Override
    public void onAnswer(int videoState) {
        answered = true;
        setActive();
        ApiClient.cancelCallNotifications(context);
        ApiClient.reportCallStatus(context, info, "accepted");
        rememberPendingCall(context, info, "answer");
        ApiClient.reportCallAction(context, info, "answer");
    }

    /** Remembered so the app can pick up the call, with what the user did, when it opens. */
    public static void rememberPendingCall(Context context, CallInfo info, String action) {
        try {
            JSONObject payload = new JSONObject()
                    .put("sessionId", info.sessionId)
                    .put("conversationId", info.conversationId)
                    .put("callId", info.callId != null ? info.callId : "")
                    .put("title", info.title)
                    .put("kind", info.kind)
                    .put("action", action);

            context.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE)
                    .edit()
                    .putString("pending_native_call", payload.toString())
                    .apply();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onReject() {
        ApiClient.cancelCallNotifications(context);
        ApiClient.reportCallStatus(context, info, "declined");
        disconnectWithCause(DisconnectCause.REJECTED);
    }

    @Override
    public void onDisconnect() {
        ApiClient.cancelCallNotifications(context);
        if (!answered) {
            ApiClient.reportCallStatus(context, info, "declined");
        }
        disconnectWithCause(DisconnectCause.LOCAL);
    }

    @Override
    public void onAbort() {
        ApiClient.cancelCallNotifications(context);
        disconnectWithCause(DisconnectCause.CANCELED);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
