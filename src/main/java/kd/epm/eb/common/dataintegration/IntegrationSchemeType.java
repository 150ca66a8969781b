/*
 * Pairs each scheme type's stored code with the form key of its settings page. A code read from
 * data can be turned into the page to open with getTypeByVal and then getSysFormKey.
 */
package kd.epm.eb.common.dataintegration;

/**
 * 对接方案类型，每种类型有自己的系统设置界面
 */
public enum IntegrationSchemeType {
    EB("0", "eb_syssetting_eb"),
    CUSTOM("1", "eb_syssetting_custom"),
    EAS("2", "eb_syssetting_eas"),
    GL("3", "eb_syssetting_gl");

    private final String val;

    private final String sysFormKey;

    IntegrationSchemeType(String val, String sysFormKey) {
        this.val = val;
        this.sysFormKey = sysFormKey;
    }

    public String getVal() {
        return val;
    }

    public String getSysFormKey() {
        return sysFormKey;
    }

    /**
     * Returns null for an unknown or null code, so callers must check the result before asking for
     * the form key.
     */
    public static IntegrationSchemeType getTypeByVal(String val) {
        for (IntegrationSchemeType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
