/*
 * Maps the two ways of getting a range dimension's values to their stored codes "1" and "2".
 */
package kd.epm.eb.common.dataintegration;

/**
 * 集成范围维度的取值方式：按方案取值、执行时选择
 */
public enum DataIntegrationGetValType {
    SCHEME("1"),
    CONDITION("2");

    private final String val;

    DataIntegrationGetValType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
