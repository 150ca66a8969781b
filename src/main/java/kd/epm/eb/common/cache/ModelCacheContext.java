/*
 * Static entry point that hands out model cache helpers. Every getOrCreate call builds a fresh
 * ModelCacheHelper that reads nothing until it is first queried, so nothing is shared between
 * calls or threads.
 */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * 取体系缓存。缓存按需从实体（epm_model、epm_dimension、各成员树、eb_dimensionview、eb_viewmember、
 * eb_businessmodel、eb_dataset）读出，每次取得的都反映当前保存的数据。
 */
public class ModelCacheContext {

    private ModelCacheContext() {
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        // A null id becomes 0L, so a helper is still built rather than failing.
        return new ModelCacheHelper(modelId == null ? 0L : modelId);
    }

    /** refresh 为真时重新读取；缓存每次都是现读，两者相同。 */
    public static IModelCacheHelper getOrCreate(Long modelId, boolean refresh) {
        return getOrCreate(modelId);
    }

    /** 清除当前线程的缓存上下文；缓存不留在线程上，无需清除。 */
    public static void remove() {
        // 缓存每次现读，线程上没有留存的内容。
    }
}
