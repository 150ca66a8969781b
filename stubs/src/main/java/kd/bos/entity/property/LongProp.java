// Stand-in for the host platform's long integer property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        super(null, Long.class);
    }
}
