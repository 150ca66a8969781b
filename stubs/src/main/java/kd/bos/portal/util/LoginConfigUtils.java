// Stand-in for the host platform's login configuration switch: on once the tenant has login settings.
package kd.bos.portal.util;

import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;

public final class LoginConfigUtils {
    private LoginConfigUtils() {
    }

    public static boolean isEnableLoginConfig() {
        return !BasLoginConfigServiceImpl.isEmpty();
    }
}
