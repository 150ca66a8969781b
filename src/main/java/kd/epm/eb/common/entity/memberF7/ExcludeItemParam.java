/*
 * Serializable holder for one kind of item to leave out of member selection.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;

/**
 * 成员选择时排除的一类项：不可用的类型（如 "E" 为变量）
 */
public class ExcludeItemParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String notEnableTypeString;

    public String getNotEnableTypeString() {
        return notEnableTypeString;
    }

    /**
     * Returns this so setters can be chained, e.g. new
     * ExcludeItemParam().setNotEnableTypeString("E").
     */
    public ExcludeItemParam setNotEnableTypeString(String notEnableTypeString) {
        this.notEnableTypeString = notEnableTypeString;
        return this;
    }
}
