/*
 * Keeps string values such as progress in one concurrent map shared by the whole process, so one
 * request can store under a key and another read it. Clearing entity data does nothing, and the
 * control-process refresh only calls that clearing.
 */
package kd.epm.eb.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 实体数据的缓存
 */
public class CacheServiceHelper {

    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private CacheServiceHelper() {
    }

    /** 按键存放一个值，如执行进度。 */
    public static void put(String key, String value) {
        VALUES.put(key, value);
    }

    public static String get(String key) {
        // Returns null when nothing was stored under the key; a later put with the same key
        // replaces the earlier value.
        return VALUES.get(key);
    }

    /** 清除实体的缓存数据；宿主按缓存读取（loadFromCache）时每次现读，无留存的内容。 */
    public static void clearEntityCache(String entityNumber) {
        // 缓存每次现读，没有要清除的内容。
    }

    /** 控制处理分配的组织改变后刷新控制处理的缓存；控制处理每次现读，无留存的内容。 */
    public static void updateProcessByControl() {
        clearEntityCache("eb_bgcontrolprocessorg");
    }
}
