/*
 * Keeps, in one static map shared by the whole JVM, lists of report adjustments keyed by string.
 * ConcurrentHashMap lets several threads read it at once.
 */
package kd.epm.eb.common.adjrecord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 报表调整记录的缓存：按“页面 id#报表流程 id”记下尚未保存的调整
 */
public class AdjustRecordCacheHelper {

    private static final Map<String, List<AdjustSaveDto>> CACHE = new ConcurrentHashMap<>();

    private AdjustRecordCacheHelper() {
    }

    /**
     * Returns null, not an empty list, when nothing is stored under the key.
     */
    public static List<AdjustSaveDto> getAdjustRecordCache(String key) {
        return CACHE.get(key);
    }
}
