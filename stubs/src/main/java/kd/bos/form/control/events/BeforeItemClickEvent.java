// Stand-in for the host platform's event before a toolbar item click, which a plug-in may cancel.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {
    private final String itemKey;
    private final String operationKey;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
