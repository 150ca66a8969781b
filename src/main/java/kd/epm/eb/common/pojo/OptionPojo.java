/*
 * Serializable label/value pair for one dropdown option; the setters return void, so they cannot
 * be chained, and both strings start null.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 下拉选项。
 */
public class OptionPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String labelString;
    private String valueString;

    public String getLabelString() {
        return labelString;
    }

    public void setLabelString(String labelString) {
        this.labelString = labelString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
