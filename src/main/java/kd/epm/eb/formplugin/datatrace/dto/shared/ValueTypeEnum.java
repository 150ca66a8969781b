/*
 * Maps three value types to lowercase codes; DataTraceValueType has the same three codes plus
 * refFunc, and nothing here links the two enums.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

/**
 * 数据追溯值类型枚举。
 */
public enum ValueTypeEnum {
    AGG("agg"),
    FUNC("func"),
    INPUT("input");

    private final String code;

    ValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
