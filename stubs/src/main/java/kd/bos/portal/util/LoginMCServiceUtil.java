// Stand-in for the host platform's management-centre login data. No management centre runs here, so it holds
// no data.
package kd.bos.portal.util;

public final class LoginMCServiceUtil {
    private LoginMCServiceUtil() {
    }

    public static String getMcData(String key) {
        return null;
    }
}
