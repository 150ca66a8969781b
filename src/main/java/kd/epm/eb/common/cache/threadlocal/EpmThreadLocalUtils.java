/*
 * Memoizes lookups per thread, keyed by model id or template id. The given loader is called only
 * on the first request for a key in the current thread. No method here removes entries, so they
 * stay for the life of the thread.
 */
package kd.epm.eb.common.cache.threadlocal;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 线程内缓存：同一线程内重复的查询只做一次。
 */
public class EpmThreadLocalUtils {

    private static final ThreadLocal<Map<Long, Map<Long, Map<String, Long>>>> DIM_VIEW_MAP = ThreadLocal.withInitial(HashMap::new);

    private EpmThreadLocalUtils() {
    }

    /**
     * 体系的维度视图映射（维度id → 视图编码 → 视图id），线程内首次取用时由 loader 查询。
     */
    public static Map<Long, Map<String, Long>> getDimViewMapCache(Long modelId, Supplier<Map<Long, Map<String, Long>>> loader) {
        // computeIfAbsent stores nothing when the loader returns null, so a null result runs the
        // loader again on the next call.
        return DIM_VIEW_MAP.get().computeIfAbsent(modelId, k -> loader.get());
    }

    private static final ThreadLocal<Map<Long, kd.bos.dataentity.entity.DynamicObject>> TEMPLATE = ThreadLocal.withInitial(HashMap::new);

    /**
     * 模板对象，线程内首次取用时由 loader 读取。
     */
    public static kd.bos.dataentity.entity.DynamicObject getTemplateDynamicCache(Long templateId,
                                                                                Supplier<kd.bos.dataentity.entity.DynamicObject> loader) {
        // The same rule applies here: a null template is loaded again on every call.
        return TEMPLATE.get().computeIfAbsent(templateId, k -> loader.get());
    }
}
