package kd.epm.eb.formplugin.rulemanage.eventbus;

/**
 * 规则事件类型
 */
public enum RuleEventTypeEnum {
    /** 体系新增维度 */
    ADD_DIMENSION
}
