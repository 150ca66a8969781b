/*
 * Every loader goes through loadStringParam, so each value is read fresh on every call and nothing
 * is cached.
 */
package kd.epm.eb.common.utils.param;

/**
 * 预算运行参数：按参数名从运行设置（系统属性）中读取，没有或不合法时取默认值。
 */
public class BgParamUtils {

    private BgParamUtils() {
    }

    public static String loadStringParam(String key) {
        return System.getProperty(key);
    }

    public static boolean loadBooleanParam(String key) {
        return loadBooleanParam(key, false);
    }

    public static boolean loadBooleanParam(String key, boolean defaultValue) {
        String value = loadStringParam(key);
        // A blank value counts as unset; otherwise Boolean.parseBoolean applies, so "TRUE" gives
        // true and "yes" gives false rather than the default.
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** 整数参数，限于 [min, max]。 */
    public static int loadIntParam(String key, int defaultValue, int min, int max) {
        String value = loadStringParam(key);
        int result = defaultValue;
        if (value != null) {
            try {
                result = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }
        // The default is clamped too. With default 20, min 1 and max 100, "500" gives 100 and
        // "abc" gives 20; if min exceeds max, the result is always min.
        return Math.max(min, Math.min(max, result));
    }
}
