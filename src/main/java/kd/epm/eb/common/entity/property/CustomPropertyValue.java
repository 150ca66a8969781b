/*
 * One value of a custom property; id and name are fixed, while number and the owning property can
 * be added later.
 */
package kd.epm.eb.common.entity.property;

/**
 * 自定义属性的一个取值（eb_custompropertyvalue）
 */
public class CustomPropertyValue {

    private final Long id;

    private final String name;

    private String number;

    /**
     * Null until setProp links this value to its property.
     */
    private CustomProperty prop;

    public CustomPropertyValue(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Chains to the two-argument constructor and then sets the number; the two-argument form
     * leaves number null.
     */
    public CustomPropertyValue(Long id, String number, String name) {
        this(id, name);
        this.number = number;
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

    /**
     * 取值所属的自定义属性
     */
    public CustomProperty getProp() {
        return prop;
    }

    public void setProp(CustomProperty prop) {
        this.prop = prop;
    }
}
