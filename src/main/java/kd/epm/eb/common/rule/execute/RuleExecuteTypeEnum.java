/*
 * Single-constant enum whose getType returns the lower-case code stored for REPEAT_CALC.
 */
package kd.epm.eb.common.rule.execute;

/**
 * 规则链路计算的触发方式
 */
public enum RuleExecuteTypeEnum {
    /** 变动单元格推到依赖它的规则再算一次 */
    REPEAT_CALC("repeatcalc");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
