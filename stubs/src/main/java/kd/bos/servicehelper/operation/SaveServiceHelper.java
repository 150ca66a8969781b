// Stand-in for the host platform's save service: stores the objects in the in-memory entity store,
// giving new ones an id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves the objects and gives back the same array, ids filled in. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            EntityStore.save(obj);
        }
        return objects;
    }

    public static Object[] save(DynamicObject object) {
        return save(new DynamicObject[]{object});
    }

    /** Writes the properties that the objects hold over the stored ones; an object not stored yet is saved. */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DynamicObject stored = obj.getPkValue() == null ? null
                    : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
            if (stored != null) {
                obj.getValues().forEach(stored::set);
            }
            EntityStore.save(stored != null ? stored : obj);
        }
    }

    public static void update(DynamicObject object) {
        update(new DynamicObject[]{object});
    }
}
