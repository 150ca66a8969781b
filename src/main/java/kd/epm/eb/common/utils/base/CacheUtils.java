/*
 * Reads and writes page-cache values as text. Objects are stored as JSON through JsonUtils and
 * read back by class or by type reference. The one-argument put and the class-only get both use
 * the class name as key, so a value stored by one is found by the other. putBySerialize uses the
 * same key but stores Base64 Java serialization, which the JSON getters here do not decode.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * 页面缓存的读写：对象以 JSON 存放，未给键时以类名为键；也可经 Java 序列化存放。
 */
public class CacheUtils {

    private CacheUtils() {
    }

    public static String get(IPageCache pageCache, String key) {
        return pageCache.get(key);
    }

    /** 以类名为键取出对象，没有时为 null。 */
    public static <T> T get(IPageCache pageCache, Class<T> type) {
        return get(pageCache, type.getName(), type);
    }

    public static <T> T get(IPageCache pageCache, String key, Class<T> type) {
        // A missing key yields null, because JsonUtils returns null for null or empty text.
        return JsonUtils.readValue(pageCache.get(key), type);
    }

    public static <T> T get(IPageCache pageCache, String key, TypeReference<T> type) {
        return JsonUtils.readValue(pageCache.get(key), type);
    }

    /** 文本原样存放，其它对象存为 JSON。 */
    public static void put(IPageCache pageCache, String key, Object value) {
        // Strings are stored unquoted, so reading one back through get with String.class would
        // parse raw text as JSON. Read such keys with the plain get. A null value is passed to the
        // cache as null.
        pageCache.put(key, value == null || value instanceof String ? (String) value : JsonUtils.getJsonString(value));
    }

    /** 以类名为键存为 JSON。 */
    public static void put(IPageCache pageCache, Object value) {
        put(pageCache, value.getClass().getName(), value);
    }

    /** 以类名为键经 Java 序列化（Base64）存放。 */
    public static void putBySerialize(IPageCache pageCache, Object value) {
        pageCache.put(value.getClass().getName(), SerializationUtils.serializeToBase64(value));
    }

    public static void setBoolean(IPageCache pageCache, String key) {
        pageCache.put(key, Boolean.TRUE.toString());
    }

    public static boolean getBoolean(IPageCache pageCache, String key) {
        // A key never set, or holding anything other than true in any case, reads as false.
        return Boolean.parseBoolean(pageCache.get(key));
    }
}
