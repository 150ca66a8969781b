/*
 * Keeps one MemberPropCache per model id for the current thread, built on first request by
 * getOrCreate. Every invalidation method drops the model's whole cache, so the next getOrCreate
 * reloads it from the database. Callers must call remove when the request ends, or a pooled thread
 * keeps stale caches.
 */
package kd.epm.eb.common.cache.propertycache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * 成员自定义属性缓存：按体系在当前线程内缓存，请求结束时 remove
 */
public class MemberPropCacheService {

    private static final ThreadLocal<Map<Long, MemberPropCache>> CACHES = ThreadLocal.withInitial(HashMap::new);

    private MemberPropCacheService() {
    }

    public static MemberPropCache getOrCreate(Long modelId) {
        return CACHES.get().computeIfAbsent(modelId, MemberPropCache::new);
    }

    public static void remove() {
        CACHES.remove();
    }

    /**
     * 维度的自定义属性变动后，丢弃体系的缓存，下次重新读取
     */
    public static void updateVersion(Long modelId, Long dimensionId) {
        // dimensionId is not used here.
        CACHES.get().remove(modelId);
    }

    /**
     * 这些自定义属性变动后，丢弃体系的缓存，下次重新读取
     */
    public static void updateVersion(Long modelId, List<Long> propertyIds) {
        CACHES.get().remove(modelId);
    }

    /**
     * 丢弃体系的缓存，下次重新读取
     */
    public static void rebulid(Long modelId) {
        CACHES.get().remove(modelId);
    }
}
