/*
 * Normalizes ids of any form to Long, with 0L standing for "no id". The emptiness, string and
 * equality helpers are all built on that single conversion, so they always agree with each other.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 主键（Long 型 id）转换与判空工具。
 * 空 id：null、0、空串或不是数字的文本；toLong 对空 id 返回 0L。
 */
public class IDUtils {

    private IDUtils() {
    }

    /** 转为 Long：数字直接取值，文本去空白后解析；null、空串、非数字返回 0L。 */
    public static Long toLong(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Long) {
            return (Long) id;
        }
        // Other numeric types are truncated by longValue, so 12.9 becomes 12.
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = id.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        // Text must be a plain long literal: "42" gives 42, while "4.2" or "abc" fall into the
        // catch and give 0L.
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static List<Long> toLongs(Collection<?> ids) {
        if (ids == null || ids.isEmpty()) {
            // Returns a fresh mutable list, even for empty input; elements map one-to-one, so
            // invalid entries appear as 0L rather than being dropped.
            return new ArrayList<>(0);
        }
        List<Long> list = new ArrayList<>(ids.size());
        for (Object id : ids) {
            list.add(toLong(id));
        }
        return list;
    }

    public static List<Long> toLongs(Object[] ids) {
        return ids == null ? new ArrayList<>(0) : toLongs(Arrays.asList(ids));
    }

    /** 集合或数组中的各 id 转为 Long，集合为 Set 时结果也是 Set；其它对象作为单个 id。 */
    @SuppressWarnings("unchecked")
    public static <T extends Collection<Long>> T $toLongs(Object ids) {
        if (ids instanceof Set) {
            // Set input keeps its iteration order in a LinkedHashSet, and ids that convert to the
            // same Long, such as "7" and 7, collapse into one.
            return (T) new LinkedHashSet<>(toLongs((Collection<?>) ids));
        }
        if (ids instanceof Collection) {
            return (T) toLongs((Collection<?>) ids);
        }
        if (ids instanceof Object[]) {
            return (T) toLongs((Object[]) ids);
        }
        // A single non-collection value becomes a one-element list, and null gives an empty list;
        // the cast to T is unchecked, and a List is returned unless the input was a Set.
        List<Long> list = new ArrayList<>(1);
        if (ids != null) {
            list.add(toLong(ids));
        }
        return (T) list;
    }

    public static String toString(Object id) {
        // An empty id renders as "0", never as null or "".
        return String.valueOf(toLong(id));
    }

    public static List<String> toStrings(Collection<?> ids) {
        if (ids == null || ids.isEmpty()) {
            // The empty result here is immutable, unlike the lists built below.
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>(ids.size());
        for (Object id : ids) {
            list.add(toString(id));
        }
        return list;
    }

    public static List<String> toStrings(Object[] ids) {
        return ids == null ? Collections.emptyList() : toStrings(Arrays.asList(ids));
    }

    /** 空 id：null、0、空串或非数字文本。 */
    public static boolean isNull(Object id) {
        return toLong(id) == 0L;
    }

    public static boolean isNotNull(Object id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Object id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Object id) {
        return !isNull(id);
    }

    /** 对象为空：null、空白文本或空 id。 */
    public static boolean isEmptyObj(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Blank text is empty directly; other text is empty when it is not a parsable nonzero
            // long.
            return obj.toString().trim().isEmpty() || isNull(obj);
        }
        if (obj instanceof Number) {
            return isNull(obj);
        }
        // Any other type, such as a DynamicObject, counts as non-empty.
        return false;
    }

    /** 两个 id 转为 Long 后相等。 */
    public static boolean equals(Object id1, Object id2) {
        // Compares after conversion, so "5", 5 and 5L are equal, and null equals "" and 0.
        return toLong(id1).equals(toLong(id2));
    }
}
