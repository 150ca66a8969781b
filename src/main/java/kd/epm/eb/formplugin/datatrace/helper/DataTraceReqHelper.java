package kd.epm.eb.formplugin.datatrace.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 下钻列表请求参数解析 Helper
 * <p>
 * 负责请求参数的解析与转换。
 */
public class DataTraceReqHelper {

    private DataTraceReqHelper() {
    }

    /**
     * 解析并校验数据集ID
     *
     * @param datasetIdStr 数据集ID字符串
     * @return 数据集ID
     * @throws KDBizException 当 datasetId 为空时抛出
     */
    public static Long requireDatasetId(String datasetIdStr) {
        // Any value that IDUtils.isEmptyLong treats as empty is rejected with a localized
        // KDBizException.
        Long datasetId = IDUtils.toLong(datasetIdStr);
        if (IDUtils.isEmptyLong(datasetId)) {
            throw new KDBizException(
                    ResManager.loadKDString("缺少数据集ID参数，请刷新页面后重试。",
                            "DataTraceReqHelper_1", "epm-eb-formplugin"));
        }
        return datasetId;
    }

    /**
     * 将 Map<String, String> viewMap 转为 Map<String, Long>
     * <p>
     * 值为 dimNum → viewId 字符串，直接转换为 Long；空值或无效 ID 的条目被忽略。
     *
     * @param viewMapStr 前端传入的 viewMap（dimNum → viewId字符串）
     * @return Map<String, Long>，入参为 null 时返回 null
     */
    public static Map<String, Long> viewMapToLong(Map<String, String> viewMapStr) {
        // Null input yields null, not an empty map. The list helper accepts a null viewMap.
        if (viewMapStr == null) {
            return null;
        }
        Map<String, Long> result = new HashMap<>(viewMapStr.size());
        for (Map.Entry<String, String> entry : viewMapStr.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            // Entries with a null key, a null or empty value, or an id rejected by isEmptyLong are
            // dropped. Those dimensions are then looked up with a null view.
            if (key != null && val != null && !val.isEmpty()) {
                Long viewId = IDUtils.toLong(val);
                if (!IDUtils.isEmptyLong(viewId)) {
                    result.put(key, viewId);
                }
            }
        }
        return result;
    }
}
