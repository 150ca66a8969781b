/*
 * Template status codes: "A" while the template is being edited and "B" once it is published.
 */
package kd.epm.eb.common.enums;

/**
 * 模板状态（templatestatus）：编辑中、已发布
 */
public enum TemplateStatus {

    INTERIM("A"),
    PUBLISH("B");

    private final String value;

    TemplateStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
