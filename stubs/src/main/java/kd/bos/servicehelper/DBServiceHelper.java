// Stand-in for the host platform's id service: ids from the entity store's one sequence.
package kd.bos.servicehelper;

import kd.bos.orm.store.EntityStore;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return EntityStore.nextId();
    }

    public static String genStringId() {
        return String.valueOf(EntityStore.nextId());
    }
}
