/*
 * A message that records what happened to rules and which model it concerns. Both values are set
 * only in the constructor and are only read afterwards.
 */
package kd.epm.eb.formplugin.rulemanage.eventbus;

/**
 * 规则事件：事件类型及所属体系。
 */
public class RuleEvent {

    private RuleEventTypeEnum ruleEventTypeEnum;
    private Long modelIdLong;

    public RuleEvent(RuleEventTypeEnum ruleEventTypeEnum, Long modelIdLong) {
        this.ruleEventTypeEnum = ruleEventTypeEnum;
        this.modelIdLong = modelIdLong;
    }

    public RuleEventTypeEnum getRuleEventTypeEnum() {
        return ruleEventTypeEnum;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }
}
