/*
 * Maps the two integration directions to their stored codes "1" and "2".
 */
package kd.epm.eb.common.dataintegration;

/**
 * 数据集成类型：采集（其他系统到EB）、下发（EB到其他系统）
 */
public enum DataIntegrationType {
    INPUT("1"),
    OUTPUT("2");

    private final String val;

    DataIntegrationType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Linear search by code. An unknown code gives null, and so does a null code, because the
     * constant's code is on the left of equals.
     */
    public static DataIntegrationType getTypeByVal(String val) {
        for (DataIntegrationType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
