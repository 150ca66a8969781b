/*
 * Maps the stored codes "0", "1" and "2" to the three member display modes, and getEnumByValue
 * turns a code back into its constant.
 */
package kd.epm.eb.common.applybill;

/**
 * 成员的显示方式：编码、名称、编码加名称
 */
public enum MemberShowType {
    NUMBER("0"),
    NAME("1"),
    NUMBER_NAME("2");

    private final String value;

    MemberShowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null for an unknown value.
     */
    public static MemberShowType getEnumByValue(String value) {
        // Scans the three constants in order. A null argument matches none of them and so also
        // yields null, while "2" yields NUMBER_NAME.
        for (MemberShowType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
