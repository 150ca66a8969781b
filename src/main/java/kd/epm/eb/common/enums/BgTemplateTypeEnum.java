/*
 * Two template types by stored number text, "1" for DYNAMIC and "4" for EBFIX.
 */
package kd.epm.eb.common.enums;

/**
 * 模板类型（templatetype）：动态模板、固定模板
 */
public enum BgTemplateTypeEnum {

    DYNAMIC("1"),
    EBFIX("4");

    private final String number;

    BgTemplateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
