/*
 * Passes straight through to QueryServiceHelper.query for log bills, returning the selected fields
 * of rows that match all the filters.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 日志单据（规则执行实例等）的查询
 */
public class LogBillUtils {

    private LogBillUtils() {
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityNumber, selectFields, filters);
    }
}
