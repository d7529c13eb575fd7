// Stand-in for a permission library's listener: told which permissions are being asked for.
package permissions;

import java.util.List;

public interface PermissionListener {
    void onPermissionsRequested(List needPermissions);
}
