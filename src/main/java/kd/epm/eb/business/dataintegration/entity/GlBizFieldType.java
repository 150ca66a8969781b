/*
 * Links each ledger business field key to the base data form that holds its members.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 账务对接的业务字段：字段标识和成员所在的基础资料
 */
public enum GlBizFieldType {
    ORG("org", "bos_org_structure"),
    ACCOUNT("account", "bd_accountview"),
    PERIOD("period", "bd_period"),
    /**
     * Has no base data form, so getFieldFormKey returns null for it.
     */
    DIMENSION("dimension", null);

    private final String fieldKey;

    private final String fieldFormKey;

    GlBizFieldType(String fieldKey, String fieldFormKey) {
        this.fieldKey = fieldKey;
        this.fieldFormKey = fieldFormKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldFormKey() {
        return fieldFormKey;
    }

    /**
     * A linear scan over the constants. It returns null when nothing matches, a null key included,
     * because equals is called on the constant's key.
     */
    public static GlBizFieldType getTypeByFieldKey(String fieldKey) {
        for (GlBizFieldType type : values()) {
            if (type.fieldKey.equals(fieldKey)) {
                return type;
            }
        }
        return null;
    }
}
