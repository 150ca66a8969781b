/*
 * Null-tolerant string helpers for emptiness, comparison, truncation, joining and map-driven regex
 * replacement.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 字符串工具：判空、比较、拼接、替换。
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * Unlike isEmpty, text made only of whitespace such as "  " counts as blank.
     */
    public static boolean isBlank(CharSequence str) {
        return str == null || str.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    /** 空白或文本 "null" 都算空。 */
    public static boolean isBlankString(String str) {
        // isBlank returns early for null before trim is reached; " NULL " also counts as empty.
        return isBlank(str) || "null".equalsIgnoreCase(str.trim());
    }

    public static boolean isNumeric(CharSequence str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Only digits count, so "-1", "1.5" and "" are not numeric; Character.isDigit also
            // accepts non-ASCII digits.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Compares text content, so a StringBuilder holding "a" equals the String "a".
        return a.toString().equals(b.toString());
    }

    public static boolean notEquals(CharSequence a, CharSequence b) {
        return !equals(a, b);
    }

    /** null 转为空串，其它对象取 toString。 */
    public static String toNoEmptyString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static String left(String str, int len) {
        if (str == null) {
            return null;
        }
        // A negative length gives ""; a length at or past the end returns the string unchanged.
        if (len < 0) {
            return "";
        }
        return str.length() <= len ? str : str.substring(0, len);
    }

    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            // Null elements add nothing but keep their separators: ["a", null, "b"] joined with
            // "," gives "a,,b"; a null separator joins with nothing between elements.
            if (array[i] != null) {
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }

    public static String join(Object[] array, char separator) {
        return join(array, String.valueOf(separator));
    }

    public static String join(Object[] array) {
        return join(array, "");
    }

    public static String join(Collection<?> collection, String separator) {
        return collection == null ? null : join(collection.toArray(), separator);
    }

    public static String join(Collection<?> collection, char separator) {
        return join(collection, String.valueOf(separator));
    }

    /** 依次按正则替换：键为正则，值为替换文本。 */
    public static String replace(String text, Map<String, String> replaceArgs) {
        if (text == null || replaceArgs == null) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> entry : replaceArgs.entrySet()) {
            // Keys are regular expressions and values are replaceAll replacements, so $ and \ in
            // values are special. Each replacement works on the previous result, in the map's
            // iteration order, and a null value deletes the matches.
            result = result.replaceAll(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }
}
