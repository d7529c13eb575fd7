// Stand-in for Firebase Messaging's RemoteMessage: a delivered push message and its data.
package messaging;

import android.os.Bundle;

import androidx.collection.ArrayMap;

import java.util.Map;

public final class PushMessage {
    private final Bundle bundle;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The message's data: its string entries. */
    public Map<String, String> getData() {
        ArrayMap<String, String> data = new ArrayMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
