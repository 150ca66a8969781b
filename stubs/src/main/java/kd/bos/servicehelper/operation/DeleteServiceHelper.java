// Stand-in for the host platform's delete service: removes objects from the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : EntityStore.select(entityName, filters)) {
            if (EntityStore.delete(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(String entityName, Object[] pks) {
        for (Object pk : pks) {
            EntityStore.delete(entityName, pk);
        }
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        delete(type.getName(), pks);
    }
}
