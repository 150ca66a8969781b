/*
 * Ties each page condition to the key of its field.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 成员权限页面的条件：改变其一时，页面上的权限记录随之重新取
 */
public enum PermConditionType {
    MODEL("model"),
    BIZCTRLRANGE("bizctrlrange"),
    USER("user"),
    DIMENSION("dimension");

    /**
     * For example, MODEL has the key "model".
     */
    private final String key;

    PermConditionType(String key) {
        this.key = key;
    }

    /** 页面上的条件字段 */
    public String getKey() {
        return key;
    }
}
