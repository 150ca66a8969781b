/*
 * Returns the member selected in a child page to the parent, tagged with the column it belongs to.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.common.pojo.MemberMapF7ValPojo;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 子页面告知父页面：成员选择的结果
 */
public class F7ClickCallBackEvent extends PCPageEvent {

    /**
     * Both values are fixed at construction and carried unchanged.
     */
    private final String colKey;
    private final MemberMapF7ValPojo f7Val;

    public F7ClickCallBackEvent(String colKey, MemberMapF7ValPojo f7Val) {
        this.colKey = colKey;
        this.f7Val = f7Val;
    }

    public String getColKey() {
        return colKey;
    }

    public MemberMapF7ValPojo getF7Val() {
        return f7Val;
    }
}
