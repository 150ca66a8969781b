/*
 * Serializable bean for one property value. It is either built empty and filled through setters,
 * or built all at once from id, number and name.
 */
package kd.epm.eb.common.dimension.property;

import java.io.Serializable;

/**
 * 自定义属性的一个属性值（eb_custompropertyvalue）
 */
public class PropertyMemObj implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an id that was never set stays null rather than 0.
     */
    private Long id;
    private String number;
    private String name;

    public PropertyMemObj() {
    }

    /**
     * Stores the three values as passed, with no checks, so any of them may be null.
     */
    public PropertyMemObj(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
