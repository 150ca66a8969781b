/*
 * Status codes of one rule's execution detail log: running "1", finished "2", failed "3".
 */
package kd.epm.eb.common.enums.status;

/**
 * 单条规则执行明细日志（eb_rulecaselogdetaill）的状态
 */
public enum DetailRuleExecStatusEnum {
    EXEC_ING("1"),
    EXEC_END("2"),
    EXEC_FAIL("3");

    private final String code;

    DetailRuleExecStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
