/*
 * Request–reply event: the child sends it and the parent's handler fills in the keys.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.Set;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 子页面向父页面取映射中填写的业务字段
 */
public class GetBizFieldKeysEvent extends PCPageEvent {

    /**
     * Stays null until a handler sets it during delivery.
     */
    private Set<String> bizFieldKeys;

    public Set<String> getBizFieldKeys() {
        return bizFieldKeys;
    }

    public void setBizFieldKeys(Set<String> bizFieldKeys) {
        this.bizFieldKeys = bizFieldKeys;
    }
}
