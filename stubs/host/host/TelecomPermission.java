// Stand-in for the system Telecom service's isIncomingCallPermitted, which Robolectric has no service
// for (it reads false): a registered phone account may take calls while the call request mode is ALLOW_ALL.
package host;

import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class TelecomPermission extends ShadowTelecomManager {
    @Implementation(minSdk = 26)
    protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
        return getCallRequestMode() == CallRequestMode.ALLOW_ALL && getPhoneAccount(handle) != null;
    }
}
