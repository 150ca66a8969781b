/*
 * Formats a date with a pattern by passing both to the common DateTimeUtils of the same name.
 */
package kd.epm.eb.ebBusiness.sql.util;

import java.util.Date;

/**
 * 业务层的日期格式化，交给公共的日期时间工具。
 */
public class DateTimeUtils {

    private DateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return kd.epm.eb.common.utils.DateTimeUtils.format(date, pattern);
    }
}
