/*
 * Sends the business-field dropdown options from child to parent.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.List;

import kd.bos.form.field.ComboItem;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 子页面告知父页面：业务字段的下拉项；isInit 为真时是页面初次加载，不清空已填的值
 */
public class UpBizFieldListEvent extends PCPageEvent {

    /**
     * The event holds the option list exactly as it was passed to the constructor.
     */
    private final List<ComboItem> fieldList;
    /**
     * Distinguishes the first load from a later change of the option list.
     */
    private final boolean init;

    public UpBizFieldListEvent(List<ComboItem> fieldList, boolean init) {
        this.fieldList = fieldList;
        this.init = init;
    }

    public List<ComboItem> getFieldList() {
        return fieldList;
    }

    public boolean isInit() {
        return init;
    }
}
