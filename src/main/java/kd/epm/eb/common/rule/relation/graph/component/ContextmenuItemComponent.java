/*
 * One entry of a right-click menu, with a value, a display label, a selected flag and a type, each
 * set through chained setters that return this. RelationGraphShowBoxPojo holds a list of these,
 * and both classes are Serializable, so a box can be serialized together with its items.
 */
package kd.epm.eb.common.rule.relation.graph.component;

import java.io.Serializable;

/**
 * 右键菜单项
 */
public class ContextmenuItemComponent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String valueString;
    private String labelString;
    /**
     * This is a boxed Boolean, so null (never set) is distinct from false. Unboxing an unset item
     * throws.
     */
    private Boolean selectedBoolean;

    private String typeString;
    public String getValueString() {
        return valueString;
    }

    public ContextmenuItemComponent setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }

    public String getLabelString() {
        return labelString;
    }

    public ContextmenuItemComponent setLabelString(String labelString) {
        this.labelString = labelString;
        return this;
    }

    public Boolean getSelectedBoolean() {
        return selectedBoolean;
    }

    public ContextmenuItemComponent setSelectedBoolean(Boolean selectedBoolean) {
        this.selectedBoolean = selectedBoolean;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public ContextmenuItemComponent setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }
}
