// Stand-in for the host platform's base class of entity properties.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DataEntityProperty(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    /** A property described by a bean property descriptor, at an ordinal of its entity type. */
    public DataEntityProperty(java.beans.PropertyDescriptor descriptor, int ordinal) {
        super(descriptor.getName(), descriptor.getPropertyType() == null ? Object.class : descriptor.getPropertyType());
    }
}
