/*
 * Template areas, each stored under a lower-case number: "row", "col", "page".
 */
package kd.epm.eb.common.enums.template;

/**
 * 模板区域：行、列、页面。
 */
public enum TemplateAreaEnum {

    ROW("row"),
    COL("col"),
    PAGE("page");

    private final String number;

    TemplateAreaEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
