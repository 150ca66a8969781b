/*
 * Answers lookups on business models of a model: their ids, the loaded record, the view each
 * dimension uses, and their dataset ids. The view lookups go through the model cache, reached
 * through the model id taken either from the caller or from the business model record itself. The
 * instance methods use one shared singleton, while the two getViewIds overloads are static.
 */
package kd.epm.eb.common.utils;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import java.util.List;
import java.util.ArrayList;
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

    /** 体系下的业务模型 id */
    public List<Long> getBusModelIdsByModelId(Long modelId) {
        // Starts empty, so a model without business models yields an empty list, not null.
        List<Long> ids = new ArrayList<>(8);
        QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray())
                .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    public DynamicObject getBusinessModel(Long bizModelId) {
        return BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
    }

    /**
     * 业务模型中该维度所用的视图id；业务模型未指定时返回 null（维度的基础视图）。
     */
    public Long getViewId(Long bizModelId, String dimNumber, Long modelId) {
        // The caller passes modelId, so no record is loaded here. A null result means the
        // dimension uses its base view.
        return ModelCacheContext.getOrCreate(modelId).getViewByBusModelAndDimNumber(bizModelId, dimNumber);
    }

    /**
     * 业务模型中各维度所用的视图：维度编码 → 视图id（未指定视图的维度不在其中）
     */
    public static Map<String, Long> getViewIds(Long bizModelId) {
        Map<String, Long> views = new HashMap<>(16);
        // Loaded only to read its model field, which selects the model cache to ask.
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        if (bizModel == null) {
            return views;
        }
        ModelCacheContext.getOrCreate(bizModel.getLong("model")).getViewsByBusModel(bizModelId).forEach((dimNumber, viewId) -> {
            // Drops both null and 0, so only explicitly assigned views remain. For example
            // {Entity: 0, Account: 123} becomes {Account: 123}.
            if (viewId != null && viewId != 0L) {
                views.put(dimNumber, viewId);
            }
        });
        return views;
    }

    /**
     * 同 getViewIds(bizModelId)；includeBase 时未指定视图的维度也在其中（视图为 0）
     */
    public static Map<String, Long> getViewIds(Long bizModelId, boolean includeBase) {
        // Without includeBase, this is exactly the one-argument overload.
        if (!includeBase) {
            return getViewIds(bizModelId);
        }
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        // Copies the cache's map into a new HashMap, so callers can change the result without
        // touching the cache. A missing business model gives an empty map.
        return bizModel == null ? new HashMap<>(0)
                : new HashMap<>(ModelCacheContext.getOrCreate(bizModel.getLong("model")).getViewsByBusModelIncludeBase(bizModelId));
    }

    /** 业务模型下的数据集 id */
    public List<Long> queryDataSetIds(Long bizModelId) {
        List<Long> ids = new ArrayList<>(8);
        // Filters on businessmodel, not model, so only datasets of this one business model are
        // returned.
        QueryServiceHelper.query("eb_dataset", "id", new QFilter("businessmodel", "=", bizModelId).toArray())
                .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}
