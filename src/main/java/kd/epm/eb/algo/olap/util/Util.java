/*
 * Converts a cell value of unknown type into a BigDecimal by checking the value's runtime type.
 */
package kd.epm.eb.algo.olap.util;

import java.math.BigDecimal;

/**
 * OLAP 取数的数值工具。
 */
public class Util {

    private Util() {
    }

    /**
     * 转为 BigDecimal：null 为 null，数值按其值，其它按文本解析，不能解析时抛 NumberFormatException。
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Integral wrappers go through longValue, so the value is kept exactly.
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        // Other numbers go through doubleValue and its decimal text, so a Double 1.5 becomes 1.5.
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        // The text is trimmed first, so " 12.30 " parses to 12.30 with scale 2.
        return new BigDecimal(value.toString().trim());
    }
}
