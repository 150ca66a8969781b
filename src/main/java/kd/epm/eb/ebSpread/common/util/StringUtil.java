/*
 * Holds a text check that treats null, empty and whitespace-only strings alike as empty.
 */
package kd.epm.eb.ebSpread.common.util;

/**
 * 文本工具
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * null、空串或只有空白都算空
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }
}
