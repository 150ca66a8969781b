/*
 * Kinds of business operation whose elapsed time EBMetricsService logs.
 */
package kd.epm.eb.common.metrics;

/**
 * 业务指标类型
 */
public enum BizMetricsTypeEnum {
    EXEC_ANALYSE_QUERY,
    ROLL_BUDGET,
    VERSION_COPY,
    ERP_SCHEME_UPLOAD,
    ERP_SCHEME_RECEIVE
}
