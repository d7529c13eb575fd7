// Stand-in for the device's Telecom service, which Robolectric leaves out: while Telecom takes calls
// (CallRequestMode.ALLOW_ALL) it permits an incoming call on a registered phone account.
package host;

import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class Telecom extends ShadowTelecomManager {
    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
        return getCallRequestMode() == CallRequestMode.ALLOW_ALL && getPhoneAccount(handle) != null;
    }
}
