/*
 * Small collection helpers: build an array from varargs, and copy a map's entries into a list.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 集合工具
 */
public class CollUtils {

    private CollUtils() {
    }

    @SafeVarargs
    public static <T> T[] getArray(T... items) {
        // Returns the varargs array itself, so getArray("a", "b") gives a String[] of length 2.
        return items;
    }

    /** 映射的各项，按映射的顺序 */
    public static <K, V> List<Map.Entry<K, V>> getMapEntryList(Map<K, V> map) {
        // The list is a new copy, so adding to it or removing from it leaves the map unchanged.
        return new ArrayList<>(map.entrySet());
    }
}
