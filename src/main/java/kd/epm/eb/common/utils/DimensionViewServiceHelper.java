/*
 * Queries dimension views of a model, grouped by dimension and view number. It also reads template
 * view choices and decides whether a view is the base member tree.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度视图（eb_dimensionview）查询
 */
public class DimensionViewServiceHelper {

    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    private DimensionViewServiceHelper() {
    }

    /**
     * 体系下的视图：维度id → 视图编码 → 视图id。
     */
    public Map<Long, Map<String, Long>> queryDimViewMap(Long modelId) {
        Map<Long, Map<String, Long>> dimViewMap = new HashMap<>(16);
        for (DynamicObject view : QueryServiceHelper.query("eb_dimensionview", "id,number,dimension",
                new QFilter("model", "=", modelId).toArray())) {
            // Views are grouped per dimension. If two views in one dimension share a number, the
            // later row replaces the earlier one.
            dimViewMap.computeIfAbsent(view.getLong("dimension"), k -> new HashMap<>(4)).put(view.getString("number"), view.getLong("id"));
        }
        return dimViewMap;
    }

    /**
     * 维度下编码为 viewNumber 的视图id，没有时返回 null。
     */
    public Long queryViewIdByViewNumber(Long modelId, Long dimId, String viewNumber) {
        if (viewNumber == null) {
            return null;
        }
        // The whole model's views are queried on each call. An unknown dimension falls back to an
        // empty map, so the result is null rather than an exception.
        return queryDimViewMap(modelId).getOrDefault(dimId, new HashMap<>(0)).get(viewNumber);
    }

    /**
     * 模板中维度 dimNumber 使用的视图id（模板的维度视图：维度编码 → 视图id），未指定视图时为 null。
     */
    public static Long getViewId(Map<String, Long> dimensionViews, String dimNumber, String areaRangeStart) {
        // A null map or a dimension with no entry gives null, which callers treat as "no view
        // specified".
        return dimensionViews == null ? null : dimensionViews.get(dimNumber);
    }

    public static Long getViewId(Map<String, Long> dimensionViews, Long datasetId, String dimNumber, String areaRangeStart) {
        return getViewId(dimensionViews, dimNumber, areaRangeStart);
    }

    /**
     * 基础视图（来源为 1，即成员树本身）；未指定视图（null 或 0）时也按基础视图
     */
    public boolean isBaseView(Long viewId) {
        // Null or 0 means no view was chosen, which is treated as the base tree without a query.
        if (viewId == null || viewId == 0L) {
            return true;
        }
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "source", new QFilter("id", "=", viewId).toArray());
        // Source is compared as the text "1". A view id that no longer exists counts as not base.
        return view != null && "1".equals(view.getString("source"));
    }
}
