// Stand-in for a permission library's result listener: told which permissions were denied and granted.
package permissionresults;

import java.util.List;

public interface PermissionResultListener {
    void onPermissionsResult(List deniedPermissions, List grantedPermissions, List needPermissions);
}
