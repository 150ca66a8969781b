/*
 * Keeps the spreadsheet licence key read from a system property.
 */
package kd.epm.eb.ebSpread.util;

/**
 * 表格组件工具
 */
public class SpreadUtils {

    private static volatile String licenseKey;

    private SpreadUtils() {
    }

    /**
     * 服务端导出前应用表格组件的许可证：取系统属性 ebspread.licensekey 中配置的值，没有配置时不设置
     */
    public static void SetLicenseKey(boolean serverSide) {
        // An unset property leaves the key null, so a later server-side call reads the property
        // again.
        if (serverSide && licenseKey == null) {
            licenseKey = System.getProperty("ebspread.licensekey");
        }
    }

    public static String getLicenseKey() {
        return licenseKey;
    }
}
