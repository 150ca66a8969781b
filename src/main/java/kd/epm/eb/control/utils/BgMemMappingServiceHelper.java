/*
 * Offers a cache-clearing entry point for member mappings; clearCacheByModel has an empty body for
 * every model.
 */
package kd.epm.eb.control.utils;

/**
 * 预算控制的成员映射缓存。本程序每次从存储中读取映射，不留缓存，清除时无事可做
 */
public class BgMemMappingServiceHelper {

    private BgMemMappingServiceHelper() {
    }

    public static void clearCacheByModel(Long modelId, boolean async) {
    }
}
