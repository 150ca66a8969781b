/*
 * Holds an immutable id, number and name for one row-area or column-area group. Unlike the other
 * pojos here, it is not Serializable.
 */
package kd.epm.eb.common.template.pojo;

/**
 * 模板的行区、列区分组（eb_templatepart）
 */
public class TemplatePartPojo {

    private final Long id;
    private final String number;
    private final String name;

    public TemplatePartPojo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
