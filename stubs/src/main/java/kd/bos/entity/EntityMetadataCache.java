// Stand-in for the host platform's cache of entity metadata: an entity's type, with the properties its
// stored objects have.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.store.EntityStore;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /**
     * Builds a new type on every call, whereas the host returns a cached one.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = new MainEntityType(entityNumber);
        for (IDataEntityProperty property : EntityStore.type(entityNumber).getProperties()) {
            type.addProperty((DynamicProperty) property);
        }
        return type;
    }
}
