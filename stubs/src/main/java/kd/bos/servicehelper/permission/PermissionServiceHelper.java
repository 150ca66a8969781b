// Stand-in for the host platform's permission service; it keeps no permission cache.
package kd.bos.servicehelper.permission;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static void clearAllCache() {
    }
}
