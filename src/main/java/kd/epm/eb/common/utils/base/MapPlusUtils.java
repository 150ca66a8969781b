/*
 * Builds small string maps from alternating key and value arguments.
 */
package kd.epm.eb.common.utils.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 工具
 */
public class MapPlusUtils {

    private MapPlusUtils() {
    }

    /** 依次成对的键、值组成的 Map，如 getStringMap("a", "1", "b", "2")。 */
    public static Map<String, String> getStringMap(String... keyValues) {
        // Insertion order is kept. An odd count drops the last key, and a repeated key keeps its
        // first position but takes the later value.
        Map<String, String> map = new LinkedHashMap<>(keyValues.length);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
