// Stand-in for the host platform's base class of entity properties.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DataEntityProperty(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
