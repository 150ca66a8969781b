/*
 * Logging is on only when eb_logsign holds an enabled row with the given sign and type; each call
 * queries the database.
 */
package kd.epm.eb.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 日志开关：按业务标识与类型在 eb_logsign 中开启
 */
public class LogSignHelper {

    private LogSignHelper() {
    }

    public static boolean needLog(String sign, String type) {
        return QueryServiceHelper.exists("eb_logsign", new QFilter[]{new QFilter("sign", "=", sign), new QFilter("type", "=", type),
                new QFilter("enable", "=", true)});
    }
}
