// Stand-in for the host platform's entity helpers: deep copies.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.store.EntityStore;

public class OrmUtils {

    /** A deep copy of an entity; with {@code clearPrimaryKeyValue} the copy and its rows have no ids. */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored in this stub, so every value is copied, whereas the platform
        // copies only properties stored in the database when it is true.
        DynamicObject copy = EntityStore.copy(dataEntity);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        if (obj.getValues().containsKey("id")) {
            obj.set("id", 0L);
        }
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    clearIds(row);
                }
            }
        }
    }
}
