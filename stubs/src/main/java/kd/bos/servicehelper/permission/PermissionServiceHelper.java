// Stand-in of the host platform: permission checks, answered from the scenario's grants.
package kd.bos.servicehelper.permission;

import kd.bos.host.Host;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return Host.hasGrant(userId, appId, entityNum, permItemId);
    }
}
