/*
 * Tip codes on received rows. ErpReceiveHelper treats an empty tip or MARKEDNEW as permission to
 * create the object.
 */
package kd.epm.eb.business.erp.enums;

/**
 * 接收对象的处理提示：已接收（已有映射）、标记新增、需新增
 */
public enum ReceiveTypeEnum {
    RECEIVED("1"),
    MARKEDNEW("2"),
    NEEDNEW("3");

    private final String value;

    ReceiveTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact match on the code. An unknown or null value returns null.
     */
    public static ReceiveTypeEnum getByValue(String value) {
        for (ReceiveTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
