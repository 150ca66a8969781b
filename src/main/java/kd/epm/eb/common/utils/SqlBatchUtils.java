/*
 * Checks whether a table exists in the epm database and builds parameter placeholder lists for
 * batch SQL.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 批量 SQL 工具。
 */
public class SqlBatchUtils {

    private SqlBatchUtils() {
    }

    /**
     * 预算库中是否有这张表；表名为空时为否。
     */
    public static boolean hasTable(String tableName) {
        return tableName != null && !tableName.isEmpty() && DB.exitsTable(BgBaseConstant.epm, tableName);
    }

    /** n 个参数占位符，以逗号分隔，如 ?,?,? */
    public static String getBatchParamsSql(int n) {
        // 3 gives "?,?,?" and 0 gives ""; a negative n throws IllegalArgumentException from
        // nCopies.
        return String.join(",", java.util.Collections.nCopies(n, "?"));
    }
}
