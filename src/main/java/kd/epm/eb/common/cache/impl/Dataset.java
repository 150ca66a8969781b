/*
 * Cached dataset. It holds the entity fields read by of, plus the dimension list and the
 * dimension-number-to-view-id map that ModelCacheHelper fills while loading business models.
 * Instances start empty and are filled through addDimension and addViewIds. The getters return the
 * live collections, so a caller's changes alter the cached object.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集（eb_dataset）：属于一个业务模型，带所用的维度及各维度的视图。
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = 1L;

    private Long busModelId;
    private final List<Dimension> dimensions = new ArrayList<>(16);
    private final Map<String, Long> viewIds = new LinkedHashMap<>(16);

    public Dataset() {
    }

    public Dataset(Long id, String number) {
        super(id, number, null);
    }

    /** 由数据集实体（eb_dataset）构造，不含维度。 */
    public static Dataset of(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Dataset dataset = new Dataset(obj.getLong("id"), obj.getString("number"));
        dataset.setName(obj.getString("name"));
        dataset.setBusModelId(obj.getLong("businessmodel"));
        return dataset;
    }

    public static List<Dataset> of(DynamicObject[] objs) {
        List<Dataset> list = new ArrayList<>(objs == null ? 0 : objs.length);
        if (objs != null) {
            for (DynamicObject obj : objs) {
                // A null element in the array yields a null entry, keeping positions aligned with
                // the input.
                list.add(of(obj));
            }
        }
        return list;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public void addDimension(Dimension dimension) {
        // contains compares by identity because Dimension does not override equals, so the same
        // cached instance is added only once.
        if (!dimensions.contains(dimension)) {
            dimensions.add(dimension);
        }
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    /** 维度编码到视图 id。 */
    public void addViewIds(Map<String, Long> views) {
        if (views != null) {
            // putAll overwrites an existing view id for the same dimension number.
            viewIds.putAll(views);
        }
    }

    public Map<String, Long> getViewIds() {
        return viewIds;
    }
}
