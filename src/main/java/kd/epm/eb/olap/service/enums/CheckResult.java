/*
 * Two constants that choose between the two calculation paths; the enum carries no other data.
 */
package kd.epm.eb.olap.service.enums;

/**
 * 规则的计算方式：简单规则交多维库计算，其余交 algo 引擎分页计算
 */
public enum CheckResult {
    OlapCalc,
    AlgoCalc
}
