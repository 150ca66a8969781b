/*
 * Converts loosely typed values into Long, Integer or String, tests argument lists for null or
 * numeric zero, and deep-copies objects through Java serialization.
 */
package kd.epm.eb.common.utils.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象取值：转为 Long、Integer、String，判空或零，深拷贝。
 */
public class ObjUtils {

    private ObjUtils() {
    }

    /** null 或空白文本为 null，数字取其 long 值，文本解析为 Long。 */
    public static Long getLong(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            // The fraction is cut off, so 3.9 gives 3, and values out of range wrap as longValue
            // does.
            return ((Number) obj).longValue();
        }
        String text = obj.toString().trim();
        // After trimming, the text must be a plain integer; "3.0" or "abc" throws
        // NumberFormatException.
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public static Integer getInteger(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            // intValue truncates and wraps, so a Long beyond int range comes out changed.
            return ((Number) obj).intValue();
        }
        String text = obj.toString().trim();
        // Parses the same way as getLong, within int range.
        return text.isEmpty() ? null : Integer.valueOf(text);
    }

    public static String getString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    /** 有一个为 null 或数值 0 即为真。 */
    public static boolean nullOrZero(Object... objs) {
        // A null array, as from nullOrZero((Object[]) null), counts as true, while an empty
        // argument list gives false.
        if (objs == null) {
            return true;
        }
        for (Object obj : objs) {
            // Compares through doubleValue, so 0.0, 0L and BigDecimal zero all count. Non-numeric
            // text such as "0" does not.
            if (obj == null || obj instanceof Number && ((Number) obj).doubleValue() == 0D) {
                return true;
            }
        }
        return false;
    }

    public static boolean notNullOrZero(Object... objs) {
        // True only when every argument is non-null and non-zero, so an empty argument list gives
        // true.
        return !nullOrZero(objs);
    }

    /** 经 Java 序列化的深拷贝，对象须可序列化。 */
    @SuppressWarnings("unchecked")
    public static <T> T deepClone(T obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The output stream is closed before reading, so all buffered bytes reach the array.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Every serialization failure, including a field in the object graph that cannot be
            // serialized, comes out as IllegalStateException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
