// Stand-in for the host platform's id generator: ids from the entity store's one sequence.
package kd.bos.id;

import kd.bos.orm.store.EntityStore;

public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return EntityStore.nextId();
    }

    public static String genStringId() {
        return String.valueOf(EntityStore.nextId());
    }
}
