/*
 * One row of a node's data area: a style for the row and an ordered list of cells. Rows sit inside
 * RelationGraphNodeDataAreaPojo and hold RelationGraphNodeDataCellPojo objects. Both fields are
 * null until set, and the setters return this for chaining.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;

/**
 * 节点数据区的行
 */
public class RelationGraphNodeDataRowPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private StylePojo stylePojo;
    private List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList;

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public RelationGraphNodeDataRowPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public List<RelationGraphNodeDataCellPojo> getRelationGraphNodeDataCellPojoList() {
        return relationGraphNodeDataCellPojoList;
    }

    public RelationGraphNodeDataRowPojo setRelationGraphNodeDataCellPojoList(List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList) {
        this.relationGraphNodeDataCellPojoList = relationGraphNodeDataCellPojoList;
        return this;
    }
}
