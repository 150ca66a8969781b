/*
 * The result of data tracking for one model: the model id and the ordered list of tracking items,
 * each of which is a node or a cell. Both fields are null until set, so readers must guard against
 * a null list. Setters return this and keep the list passed in.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 数据追踪
 */
public class RelationGraphDataTrackingPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public RelationGraphDataTrackingPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public List<RelationGraphDataTrackingItemPojo> getRelationGraphDataTrackingItemPojoList() {
        return relationGraphDataTrackingItemPojoList;
    }

    public RelationGraphDataTrackingPojo setRelationGraphDataTrackingItemPojoList(List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList) {
        this.relationGraphDataTrackingItemPojoList = relationGraphDataTrackingItemPojoList;
        return this;
    }
}
