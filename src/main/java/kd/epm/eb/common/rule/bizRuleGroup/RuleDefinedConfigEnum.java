/*
 * Constants match the fields of RuleDefinedConfig by name, not by position, since the declaration
 * order differs.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

/**
 * 规则定制配置（RuleDefinedConfig）中可单独批量修改的一项：分页设置、多维实数全量计算、algo 计算多维期间偏移
 */
public enum RuleDefinedConfigEnum {
    SHREK_PAGE_TYPE,
    SHREK_REALNUMCALC,
    ALGO_EXEC_OLAP_RULE
}
