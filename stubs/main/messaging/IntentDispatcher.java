// Stand-in for a messaging library's intent dispatcher: handles an intent handed to it.
package messaging;

import android.content.Intent;

public interface IntentDispatcher {
    void dispatch(Intent intent);
}
