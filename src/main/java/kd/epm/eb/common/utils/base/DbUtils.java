/*
 * Runs an action inside a transaction opened with TX.required and marks the transaction for
 * rollback when the action throws.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 数据库事务：在一个必需事务中执行，出错时标记回滚并抛出
 */
public class DbUtils {

    public static void txHandle(Runnable action) {
        txHandle("epm-eb-tx", action);
    }

    public static void txHandle(String name, Runnable action) {
        try (TXHandle tx = TX.required(name)) {
            try {
                action.run();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
