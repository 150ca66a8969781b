/*
 * Sends a business-field value from child to parent for one row or for all rows.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 子页面告知父页面：业务字段的取值，行号 -1 时所有行都取该值
 */
public class UpBizFieldValEvent extends PCPageEvent {

    /**
     * Any index other than -1 names a single row; both fields are fixed at construction.
     */
    private final int rowIndex;
    private final String fieldVal;

    public UpBizFieldValEvent(int rowIndex, String fieldVal) {
        this.rowIndex = rowIndex;
        this.fieldVal = fieldVal;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldVal() {
        return fieldVal;
    }
}
