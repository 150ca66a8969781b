/*
 * Formula type constants; only the entity page view type exists here, with the number
 * "entitypageview".
 */
package kd.epm.eb.common.enums.template;

/**
 * 模板单元格公式的类型（公式设置中的 formulaType）；维度公式以维度编码为类型，实体维在页面维上的公式用 ENTITY_PAGEVIEW。
 */
public enum FormulaTypeEnum {

    ENTITY_PAGEVIEW("entitypageview");

    private final String number;

    FormulaTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
