// Stand-in for the host platform's transactions: one transaction at a time on the H2 database
// (the in-memory entity store is not rolled back).
package kd.bos.db.tx;

import kd.bos.db.DB;

public final class TX {
    private static int depth;
    private static boolean rollback;

    private TX() {
    }

    public static TXHandle required() {
        return begin();
    }

    public static TXHandle required(String name) {
        return begin();
    }

    /**
     * Unlike the host, requiresNew joins any open transaction here instead of opening its own,
     * sharing its commit or rollback.
     */
    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle requiresNew(String name) {
        return begin();
    }

    private static synchronized TXHandle begin() {
        boolean owner = depth == 0;
        if (owner) {
            rollback = false;
            DB.beginTransaction();
        }
        depth++;
        return new TXHandle(true);
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end() {
        if (depth == 0) {
            return;
        }
        depth--;
        if (depth == 0) {
            DB.endTransaction(!rollback);
        }
    }
}
