package kd.epm.eb.formplugin.bizRuleGroup2;

/**
 * 业务规则列表插件共用的标记接口
 */
public interface RuleGroupListPlugin2Constant {
}
