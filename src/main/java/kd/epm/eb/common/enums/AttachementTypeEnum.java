/*
 * Stored codes: "1" for a cell attachment, "2" for a whole template.
 */
package kd.epm.eb.common.enums;

/**
 * 报表附件类型：单元格附件或整张报表（模板）附件
 */
public enum AttachementTypeEnum {
    CELL("1"),
    TEMPLATE("2");

    private final String value;

    AttachementTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
