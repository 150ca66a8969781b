/*
 * Two values that select how the business-rule list is grouped.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

/**
 * 业务规则列表的分组方式：按数据集（页签 data）或按报表分析模板（页签 depend）
 */
public enum BizRuleGroupEnum {
    DATASET,
    TEMPLATE
}
