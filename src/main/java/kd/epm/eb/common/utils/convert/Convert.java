/*
 * Null-tolerant conversions to String, Long, Integer and Boolean that return a default instead of
 * throwing on text they can't parse.
 */
package kd.epm.eb.common.utils.convert;

/**
 * 值的类型转换：不能转换时取默认值（未给默认值时为 null）。
 */
public class Convert {

    private Convert() {
    }

    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    /** null 时取默认值。 */
    public static String toStr(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static Long toLong(Object value) {
        if (value instanceof Number) {
            // Numbers are narrowed directly, so 1.9 becomes 1; text is trimmed first, so " 42 "
            // becomes 42, while "4.2" becomes null.
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer toInt(Object value) {
        return toInt(value, null);
    }

    public static Integer toInt(Object value, Integer defaultValue) {
        if (value instanceof Number) {
            // intValue keeps only the low 32 bits, so a Long of 3000000000 becomes -1294967296,
            // not the default.
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** 不能转换时为 false。 */
    public static Boolean toBool(Object value) {
        return toBool(value, Boolean.FALSE);
    }

    /** true/false、1/0、yes/no（不分大小写）；其它取默认值。 */
    public static Boolean toBool(Object value, Boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return defaultValue;
        }
        // Trimmed and lower-cased first, so " Yes " is true; any other text, such as "2", gives
        // the default.
        String text = value.toString().trim().toLowerCase();
        switch (text) {
            case "true":
            case "1":
            case "yes":
                return Boolean.TRUE;
            case "false":
            case "0":
            case "no":
                return Boolean.FALSE;
            default:
                return defaultValue;
        }
    }
}
