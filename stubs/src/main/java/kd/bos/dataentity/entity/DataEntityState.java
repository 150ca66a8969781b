// Stand-in for the host platform's entity state: the properties changed on an entity object.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObject owner;
    private final LinkedHashSet<String> changed = new LinkedHashSet<>();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    void markChanged(String name) {
        changed.add(name);
    }

    /** Called when the form's data is marked unchanged: later changes count from here. */
    public void clearChanges() {
        changed.clear();
    }

    /** The changed properties, in a new list; removing one from the list leaves the entity's state as it is. */
    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        ArrayList<IDataEntityProperty> properties = new ArrayList<>(changed.size());
        for (String name : changed) {
            properties.add(owner.getDataEntityType().getProperty(name));
        }
        return properties;
    }
}
