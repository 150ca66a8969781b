/*
 * Caches, per thread, dimension view maps keyed by model id and template objects keyed by template
 * id. Each entry is filled on first use by the caller's loader. Every getter first compares the
 * request trace id with the one last seen on this thread, and drops both caches when they differ.
 */
package kd.epm.eb.common.cache.threadlocal;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

/**
 * 线程内缓存：同一请求内重复的查询只做一次；线程转而服务另一请求（trace id 不同）时先清空。
 */
public class EpmThreadLocalUtils {

    private static final ThreadLocal<Map<Long, Map<Long, Map<String, Long>>>> DIM_VIEW_MAP = ThreadLocal.withInitial(HashMap::new);

    private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<>();

    private EpmThreadLocalUtils() {
    }

    private static void clearIfNewRequest() {
        String traceId = RequestContext.get().getTraceId();
        // On a thread's first use the stored id is null, so any non-null trace id clears the
        // caches. Two calls with a null trace id count as the same request.
        if (!Objects.equals(traceId, TRACE_ID.get())) {
            DIM_VIEW_MAP.remove();
            TEMPLATE.remove();
            TRACE_ID.set(traceId);
        }
    }

    /**
     * 体系的维度视图映射（维度id → 视图编码 → 视图id），请求内首次取用时由 loader 查询。
     */
    public static Map<Long, Map<String, Long>> getDimViewMapCache(Long modelId, Supplier<Map<Long, Map<String, Long>>> loader) {
        clearIfNewRequest();
        // computeIfAbsent stores nothing when the loader returns null, so a null result is loaded
        // again on the next call.
        return DIM_VIEW_MAP.get().computeIfAbsent(modelId, k -> loader.get());
    }

    private static final ThreadLocal<Map<Long, kd.bos.dataentity.entity.DynamicObject>> TEMPLATE = ThreadLocal.withInitial(HashMap::new);

    /**
     * 模板对象，请求内首次取用时由 loader 读取。
     */
    public static kd.bos.dataentity.entity.DynamicObject getTemplateDynamicCache(Long templateId,
                                                                                Supplier<kd.bos.dataentity.entity.DynamicObject> loader) {
        clearIfNewRequest();
        return TEMPLATE.get().computeIfAbsent(templateId, k -> loader.get());
    }
}
