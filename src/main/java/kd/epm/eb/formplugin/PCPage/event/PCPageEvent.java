/*
 * Base type for events passed between parent and child pages; subclasses add the payload.
 */
package kd.epm.eb.formplugin.PCPage.event;

/**
 * 父子页面之间传递的事件；targetContainerKey 为空时发给所有子页面
 */
public class PCPageEvent {

    /**
     * Stays null unless the setter is called.
     */
    private String targetContainerKey;

    public String getTargetContainerKey() {
        return targetContainerKey;
    }

    public void setTargetContainerKey(String targetContainerKey) {
        this.targetContainerKey = targetContainerKey;
    }
}
