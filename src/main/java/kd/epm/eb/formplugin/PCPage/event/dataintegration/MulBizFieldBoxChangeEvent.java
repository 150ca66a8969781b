/*
 * Reports the new state of the multi-business-field switch from child to parent.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 子页面告知父页面：多业务字段开关变了；isInit 为真时是页面初次加载
 */
public class MulBizFieldBoxChangeEvent extends PCPageEvent {

    /**
     * open is the switch state; init marks the first load rather than a user change.
     */
    private final boolean open;
    private final boolean init;

    public MulBizFieldBoxChangeEvent(boolean open, boolean init) {
        this.open = open;
        this.init = init;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isInit() {
        return init;
    }
}
