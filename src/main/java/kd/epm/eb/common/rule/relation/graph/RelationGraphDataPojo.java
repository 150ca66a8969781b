/*
 * Serializable graph payload: a node list and a link list, with each link naming its ends by
 * String. Setters return this, so both lists can be set in one chained call.
 */
package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;
import java.util.List;

/**
 * 关系图的节点与连线
 */
public class RelationGraphDataPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Lists are stored as given, not copied, and are null until set; a link whose end matches no
     * node is not detected here.
     */
    private List<RelationGraphNodePojo> relationGraphNodePojoList;
    private List<RelationGraphLinkPojo> relationGraphLinkPojoList;

    public List<RelationGraphNodePojo> getRelationGraphNodePojoList() {
        return relationGraphNodePojoList;
    }

    public RelationGraphDataPojo setRelationGraphNodePojoList(List<RelationGraphNodePojo> relationGraphNodePojoList) {
        this.relationGraphNodePojoList = relationGraphNodePojoList;
        return this;
    }

    public List<RelationGraphLinkPojo> getRelationGraphLinkPojoList() {
        return relationGraphLinkPojoList;
    }

    public RelationGraphDataPojo setRelationGraphLinkPojoList(List<RelationGraphLinkPojo> relationGraphLinkPojoList) {
        this.relationGraphLinkPojoList = relationGraphLinkPojoList;
        return this;
    }
}
