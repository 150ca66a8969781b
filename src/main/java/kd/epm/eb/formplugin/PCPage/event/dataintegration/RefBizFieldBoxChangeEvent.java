/*
 * Reports the new state of the reference-field switch from child to parent.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 子页面告知父页面：辅助字段开关变了；isInit 为真时是页面初次加载
 */
public class RefBizFieldBoxChangeEvent extends PCPageEvent {

    /**
     * open is the switch state; init marks the first load rather than a user change.
     */
    private final boolean open;
    private final boolean init;

    public RefBizFieldBoxChangeEvent(boolean open, boolean init) {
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
