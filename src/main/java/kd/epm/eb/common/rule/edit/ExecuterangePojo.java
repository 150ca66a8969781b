/*
 * Serializable option entry, held in RuleManageRowPojo.executerangePojoList, carrying a value, a
 * display label and a disabled flag.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 规则的一个执行范围选项（全部、明细、非明细）。
 */
public class ExecuterangePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String valueString;
    private String labelString;
    /**
     * Boxed Boolean, so null is possible and must be checked before unboxing to decide whether the
     * option can be chosen.
     */
    private Boolean disabledBoolean;

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getLabelString() {
        return labelString;
    }

    public void setLabelString(String labelString) {
        this.labelString = labelString;
    }

    public Boolean getDisabledBoolean() {
        return disabledBoolean;
    }

    public void setDisabledBoolean(Boolean disabledBoolean) {
        this.disabledBoolean = disabledBoolean;
    }
}
