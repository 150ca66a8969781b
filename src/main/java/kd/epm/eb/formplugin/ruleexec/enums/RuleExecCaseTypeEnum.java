/*
 * Scheme types, stored as the string codes 0 and 1.
 */
package kd.epm.eb.formplugin.ruleexec.enums;

/**
 * 规则执行方案的类型：按方案执行，或直接执行选中的规则
 */
public enum RuleExecCaseTypeEnum {
    CASE("0"),
    RULE("1");

    private final String code;

    RuleExecCaseTypeEnum(String code) {
        this.code = code;
    }

    /**
     * The code, not the constant name, is what RuleCase.type holds.
     */
    public String getCode() {
        return code;
    }
}
