/*
 * Null-tolerant helpers for checking whether collections, maps and arrays are empty. Also builds
 * mutable lists, checks whether a member combination lies inside per-dimension ranges, and
 * compares two collections element by element in order.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 集合判空工具，集合与 Map 都可用；null 视为空。
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return !isEmpty(coll);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    /** 可修改的列表，元素按给出的顺序。 */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // A null varargs array gives a new empty list rather than null, so callers can always add
        // to the result.
        return items == null ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(items));
    }

    /**
     * 成员是否落在范围内：范围中的每个维度，成员取值都须在该维度的成员集合中。
     * @param ranges 维度编码到成员编码集合
     * @param members 维度编码到成员编码
     */
    public static boolean include(Map<String, Set<String>> ranges, Map<String, String> members) {
        // Every dimension in the ranges must match. An empty ranges map therefore includes any
        // members. Dimensions that appear only in members are ignored. Example: ranges
        // {Entity:{A,B}} with members {Entity:A, Account:X} gives true, and members {Account:X}
        // gives false.
        for (Map.Entry<String, Set<String>> range : ranges.entrySet()) {
            String member = members.get(range.getKey());
            // A null member set for a dimension counts as "nothing allowed" rather than "anything
            // allowed".
            if (member == null || range.getValue() == null || !range.getValue().contains(member)) {
                return false;
            }
        }
        return true;
    }

    /** 两个集合按次序逐个相等（同为 null 也相等）。 */
    public static boolean equals(Collection<?> coll1, Collection<?> coll2) {
        if (coll1 == coll2) {
            return true;
        }
        // Sizes are checked first, so the loop below can advance both iterators together without
        // one of them running out.
        if (coll1 == null || coll2 == null || coll1.size() != coll2.size()) {
            return false;
        }
        Iterator<?> it1 = coll1.iterator();
        Iterator<?> it2 = coll2.iterator();
        // Order matters: [a,b] and [b,a] are not equal, even for sets whose iteration order
        // differs.
        while (it1.hasNext()) {
            if (!Objects.equals(it1.next(), it2.next())) {
                return false;
            }
        }
        return true;
    }
}
