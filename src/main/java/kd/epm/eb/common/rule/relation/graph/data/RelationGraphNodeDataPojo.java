/*
 * Wraps the node's single data area so that RelationGraphNodePojo has one object to hold its
 * content. The area is null until set, and the setter returns this for chaining.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import java.io.Serializable;

/**
 * 节点的数据
 */
public class RelationGraphNodeDataPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo;

    public RelationGraphNodeDataAreaPojo getRelationGraphNodeDataAreaPojo() {
        return relationGraphNodeDataAreaPojo;
    }

    public RelationGraphNodeDataPojo setRelationGraphNodeDataAreaPojo(RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo) {
        this.relationGraphNodeDataAreaPojo = relationGraphNodeDataAreaPojo;
        return this;
    }
}
