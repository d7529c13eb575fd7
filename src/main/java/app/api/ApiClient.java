package app.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.callchannel.CallInfo;
import app.callchannel.JsonResponse;

import com.example.na_svyazi_mobile.CallWatchService;
import com.example.na_svyazi_mobile.MainActivity;

import org.json.JSONObject;

public final class ApiClient {
    /** Stops the incoming-call alerts; the watch service's receiver removes the notification and the ringing. */
    public static void cancelCallNotifications(Context context) {
        context.sendBroadcast(new Intent("com.example.na_svyazi_mobile.CALL_WATCH_STOP_INCOMING_ALERT"));
    }

    /** Sends the call's status to the server on a worker thread; a 401 refreshes the token once. */
    public static void reportCallStatus(final Context context, final CallInfo info, final String status) {
        new Thread(() -> {
            SharedPreferences prefs = context.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE);
            String accessToken = prefs.getString("access_token", null);
            if (accessToken == null) {
                return;
            }
            String baseUrl = prefs.getString("api_base_url", CallWatchService.DEFAULT_BASE_URL);
            String url = baseUrl + "/calls/" + info.sessionId + "/status";
            try {
                JSONObject body = new JSONObject().put("status", status);
                JsonResponse response = CallWatchService.request("POST", url, accessToken, body);
                if (response.statusCode == 401 && CallWatchService.refreshAccessToken(context, baseUrl)) {
                    CallWatchService.request("POST", url, prefs.getString("access_token", null), body);
                }
            } catch (Exception ignored) {
                // A status that cannot be sent is dropped.
            }
        }).start();
    }

    /** Brings MainActivity up on the call with the action taken ("answer"). */
    public static void reportCallAction(Context context, CallInfo info, String action) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("incomingCallSessionId", info.sessionId);
        intent.putExtra("incomingCallConversationId", info.conversationId);
        intent.putExtra("incomingCallCallId", info.callId);
        intent.putExtra("incomingCallTitle", info.title);
        intent.putExtra("incomingCallKind", info.kind);
        intent.putExtra("incomingCallAction", action);
        context.startActivity(intent);
    }
}
