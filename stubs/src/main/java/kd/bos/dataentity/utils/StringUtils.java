// Stand-in for the host platform's entity-layer text helpers.
package kd.bos.dataentity.utils;

/**
 * Compares strings with null handling and joins array items with a separator.
 */
public class StringUtils extends kd.bos.util.StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
