/*
 * Serializable holder for a rule set's custom settings: a nested ShrekPageTypeConfig plus two
 * Boolean flags, each with a plain getter and setter and no validation.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

import java.io.Serializable;

/**
 * 业务规则的定制配置（eb_bizruleset.definedconfig，JSON）：分页设置、是否 algo 计算多维期间偏移、是否多维实数全量计算
 */
public class RuleDefinedConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; the nested object carries its own three Integer values.
     */
    private ShrekPageTypeConfig shrekPageTypeConfig;
    /**
     * Both flags are boxed Booleans, so null is distinct from false and must be checked before
     * unboxing.
     */
    private Boolean algoExecOlapRule;
    private Boolean shrekRealNumCalc;

    public ShrekPageTypeConfig getShrekPageTypeConfig() {
        return shrekPageTypeConfig;
    }

    public void setShrekPageTypeConfig(ShrekPageTypeConfig shrekPageTypeConfig) {
        this.shrekPageTypeConfig = shrekPageTypeConfig;
    }

    public Boolean getAlgoExecOlapRule() {
        return algoExecOlapRule;
    }

    public void setAlgoExecOlapRule(Boolean algoExecOlapRule) {
        this.algoExecOlapRule = algoExecOlapRule;
    }

    public Boolean getShrekRealNumCalc() {
        return shrekRealNumCalc;
    }

    public void setShrekRealNumCalc(Boolean shrekRealNumCalc) {
        this.shrekRealNumCalc = shrekRealNumCalc;
    }
}
