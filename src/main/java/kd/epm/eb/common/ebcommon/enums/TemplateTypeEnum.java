/*
 * Defines one template type, DYNA, whose stored number is 1.
 */
package kd.epm.eb.common.ebcommon.enums;

/**
 * 模板类型的数值（templatetype）
 */
public enum TemplateTypeEnum {

    DYNA(1);

    private final int type;

    TemplateTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
