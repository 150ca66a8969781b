// Stand-in for the host platform's entity state: the properties changed on an entity object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private final ArrayList<IDataEntityProperty> bizChangedProperties;

    public DataEntityState(ArrayList<IDataEntityProperty> bizChangedProperties) {
        this.bizChangedProperties = bizChangedProperties;
    }

    /** The changed properties; removing one from the list leaves the entity's own record as it is. */
    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        return bizChangedProperties;
    }
}
