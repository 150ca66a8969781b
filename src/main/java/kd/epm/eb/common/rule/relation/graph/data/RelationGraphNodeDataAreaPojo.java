/*
 * The data area of a node: one style for the whole area and an ordered list of rows, each of which
 * holds its own cells. It sits between RelationGraphNodeDataPojo and RelationGraphNodeDataRowPojo
 * in the node content tree.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;

/**
 * 节点的数据区
 */
public class RelationGraphNodeDataAreaPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private StylePojo stylePojo;
    /**
     * The setter keeps the very list instance it is given, so later changes the caller makes to
     * that list show up here. The list is null until set.
     */
    private List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList;

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public RelationGraphNodeDataAreaPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public List<RelationGraphNodeDataRowPojo> getRelationGraphNodeDataRowPojoList() {
        return relationGraphNodeDataRowPojoList;
    }

    public RelationGraphNodeDataAreaPojo setRelationGraphNodeDataRowPojoList(List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList) {
        this.relationGraphNodeDataRowPojoList = relationGraphNodeDataRowPojoList;
        return this;
    }
}
