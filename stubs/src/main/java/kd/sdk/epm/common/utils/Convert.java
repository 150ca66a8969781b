// Stand-in for the maker's SDK value conversion: text and long of a value, null when it has none.
package kd.sdk.epm.common.utils;

public class Convert {

    private Convert() {
    }

    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    public static String toStr(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
