package app.tokens;

import android.content.Context;
import android.content.SharedPreferences;

import app.callchannel.JsonResponse;

import com.example.na_svyazi_mobile.CallWatchService;

import org.json.JSONObject;

public final class TokenStore {
    /**
     * Registers the push token for the stored session; a 401 refreshes the access token once.
     * The outcome is recorded for getDiagnostics: the status (0 when no answer came), the time
     * of the last success and the last error, cleared on success.
     */
    public static void saveToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", null);
        if (accessToken == null) {
            return;
        }
        String baseUrl = prefs.getString("api_base_url", CallWatchService.DEFAULT_BASE_URL);
        try {
            JSONObject body = new JSONObject().put("token", token).put("platform", "android");
            JsonResponse response = CallWatchService.request("POST", baseUrl + "/push-tokens", accessToken, body);
            if (response.statusCode == 401 && CallWatchService.refreshAccessToken(context, baseUrl)) {
                response = CallWatchService.request("POST", baseUrl + "/push-tokens", prefs.getString("access_token", null), body);
            }
            SharedPreferences.Editor editor = prefs.edit().putInt("fcm_token_register_status", response.statusCode);
            if (response.statusCode >= 200 && response.statusCode < 300) {
                editor.putLong("fcm_token_registered_at", System.currentTimeMillis()).remove("fcm_token_register_error");
            } else {
                editor.putString("fcm_token_register_error", "HTTP " + response.statusCode);
            }
            editor.apply();
        } catch (Exception e) {
            prefs.edit().putInt("fcm_token_register_status", 0).putString("fcm_token_register_error", e.toString()).apply();
        }
    }
}
