/*
 * Each constant carries the string code that getVal returns for writing to the log.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 数据集成日志（t_eb_integration_log）中规则执行的状态
 */
public enum IntegrationExecStatus {
    ING("1"),
    SUSS("2"),
    FAIL("3");

    private final String val;

    IntegrationExecStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
