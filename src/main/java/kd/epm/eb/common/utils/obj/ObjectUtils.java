/*
 * Null-tolerant equality through Objects.equals: equals(null, null) is true, and equals(null, x)
 * is false for any non-null x.
 */
package kd.epm.eb.common.utils.obj;

import java.util.Objects;

/**
 * 对象工具
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * 两个对象相等，或都为空
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
