/*
 * Builds an insertion-ordered map from keys and values given in turn as varargs.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以键值对序列建 Map。
 */
public class MapInitHelper {

    private MapInitHelper() {
    }

    /**
     * ofMap(k1, v1, k2, v2, ...)，按给出的顺序。
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keyValues) {
        // An odd count would leave the last key without a value, so it is rejected before any map
        // is built.
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must pair up");
        }
        Map<K, V> map = new LinkedHashMap<>(keyValues.length);
        for (int i = 0; i < keyValues.length; i += 2) {
            // The casts are unchecked; a repeated key keeps its first position but takes the later
            // value.
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}
