package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 业务模型（eb_businessmodel）查询
 */
public class BusinessModelServiceHelper {

    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    private BusinessModelServiceHelper() {
    }

    public DynamicObject getBusinessModel(Long bizModelId) {
        return BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
    }

    /**
     * 业务模型中该维度所用的视图id；业务模型未指定时返回 null（维度的基础视图）。
     */
    public Long getViewId(Long bizModelId, String dimNumber, Long modelId) {
        return ModelCacheContext.getOrCreate(modelId).getViewByBusModelAndDimNumber(bizModelId, dimNumber);
    }

    /**
     * 业务模型中各维度所用的视图：维度编码 → 视图id（未指定视图的维度不在其中）
     */
    public static Map<String, Long> getViewIds(Long bizModelId) {
        Map<String, Long> views = new HashMap<>(16);
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        if (bizModel == null) {
            return views;
        }
        ModelCacheContext.getOrCreate(bizModel.getLong("model")).getViewsByBusModel(bizModelId).forEach((dimNumber, viewId) -> {
            if (viewId != null && viewId != 0L) {
                views.put(dimNumber, viewId);
            }
        });
        return views;
    }
}
