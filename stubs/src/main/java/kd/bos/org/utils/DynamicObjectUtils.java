// Stand-in for the host platform's entity copy helper.
package kd.bos.org.utils;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.store.EntityStore;

/**
 * Copies each non-ignored field; nested objects and entry rows are copied via EntityStore.copy,
 * and the target's rows are cleared first.
 */
public final class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /** Copies every field of {@code source} into {@code target}, except the ignored ones. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            if (ignoreKeys != null && ignoreKeys.contains(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(EntityStore.copy(row));
                }
            } else {
                target.set(e.getKey(), v instanceof DynamicObject ? EntityStore.copy((DynamicObject) v) : v);
            }
        }
    }
}
