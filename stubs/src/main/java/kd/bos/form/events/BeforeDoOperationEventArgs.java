// Stand-in for the host platform's event before a form operation runs.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    private final DynamicObject[] dataEntities;

    public BeforeDoOperationEventArgs(AbstractOperate source, DynamicObject... dataEntities) {
        super(source);
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
