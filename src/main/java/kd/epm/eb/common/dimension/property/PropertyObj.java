/*
 * Serializable bean for one custom property: its id, number and name, plus its value entries as
 * PropertyMemObj. The entry list starts empty, not null, so callers can add to
 * getPropertyValueEntries directly. setPropertyValueEntries replaces the list, and if null is
 * passed there the getter then returns null.
 */
package kd.epm.eb.common.dimension.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度的一个自定义属性（eb_customproperty），及成员取到的属性值
 */
public class PropertyObj implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private List<PropertyMemObj> propertyValueEntries = new ArrayList<>();

    public PropertyObj() {
    }

    public PropertyObj(Long id, String number, String name) {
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

    /**
     * Returns the live list, so additions by callers become this property's entries.
     */
    public List<PropertyMemObj> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public void setPropertyValueEntries(List<PropertyMemObj> propertyValueEntries) {
        this.propertyValueEntries = propertyValueEntries;
    }
}
