// Stand-in for the host platform's entity type: the entity number and its properties, which grow as
// fields are set or seeded.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public synchronized DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** The primary key: the id property. */
    public DynamicProperty getPrimaryKey() {
        // The key here is always the property named id, added as a Long on the first call, so
        // calling this also adds id to getProperties(); the platform takes the key property from
        // the entity's metadata and does not add one.
        return registerSimpleProperty("id", Long.class);
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties.values()) {
            list.add(p);
        }
        return list;
    }

    /** Adds a property as it is, in place of one of the same name. */
    public synchronized void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** Adds a plain property, or gives back the one of that name. */
    public synchronized DynamicProperty registerSimpleProperty(String propertyName, Class<?> type) {
        DynamicProperty p = properties.get(propertyName);
        if (p == null) {
            p = new DynamicProperty(propertyName, type);
            properties.put(propertyName, p);
        } else if (p.getPropertyType() == Object.class && type != null && type != Object.class) {
            p.setPropertyType(type);
        }
        return p;
    }

    /** Adds an entry-entity property whose rows are of an entry type of the same name. */
    public synchronized DynamicCollectionProperty registerCollectionProperty(String propertyName) {
        DynamicProperty p = properties.get(propertyName);
        if (p instanceof DynamicCollectionProperty) {
            return (DynamicCollectionProperty) p;
        }
        DynamicCollectionProperty cp = new DynamicCollectionProperty(propertyName, new kd.bos.entity.EntryType(propertyName));
        properties.put(propertyName, cp);
        return cp;
    }

    public DynamicObjectType getItemType(String collectionProperty) {
        DynamicProperty p = getProperty(collectionProperty);
        return p instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
