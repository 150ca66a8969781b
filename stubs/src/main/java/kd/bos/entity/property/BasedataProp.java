// Stand-in for the host platform's base-data property: a reference to an object of another entity, with the
// property of its id beside it ("<name>_id").
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    public BasedataProp() {
        super(null, DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public LongProp getRefIdProp() {
        LongProp idProp = new LongProp();
        idProp.setName(getName() + "_id");
        return idProp;
    }
}
