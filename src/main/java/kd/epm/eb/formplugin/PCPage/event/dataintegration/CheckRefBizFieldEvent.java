/*
 * Carries to the source-system page the set of business fields entered in the mapping.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.Set;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 父页面告知源系统页面：映射中填写的业务字段
 */
public class CheckRefBizFieldEvent extends PCPageEvent {

    /**
     * Stays null until the setter is called.
     */
    private Set<String> bizFieldsVal;

    public Set<String> getBizFieldsVal() {
        return bizFieldsVal;
    }

    public void setBizFieldsVal(Set<String> bizFieldsVal) {
        this.bizFieldsVal = bizFieldsVal;
    }
}
