/*
 * Status codes of a rule scheme execution log. Cancellation uses two codes: "4" while the request
 * is pending and "5" once the run has stopped.
 */
package kd.epm.eb.common.enums.status;

/**
 * 规则方案执行日志（eb_rulecaselog）的状态
 */
public enum ReportRuleExecStatusEnum {
    EXEC_ING("1"),
    EXEC_END("2"),
    EXEC_FAIL("3"),
    /** 用户已请求取消，执行在下一次检查时停止 */
    EXEC_CANCEL("4"),
    EXEC_CANCEL_END("5");

    private final String code;

    ReportRuleExecStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
