/*
 * Groups the graph's prompt boxes under one switch, enableMourceBoxBoolean, together with the list
 * of boxes. The switch is a boxed Boolean and is null until set, so callers should test it with
 * Boolean.TRUE.equals. The list is stored by reference. Setters return this.
 */
package kd.epm.eb.common.rule.relation.graph.ext;

import java.io.Serializable;
import java.util.List;

/**
 * 关系图的提示框
 */
public class RelationGraphShowBoxParent implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean enableMourceBoxBoolean;
    private List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList;

    public Boolean getEnableMourceBoxBoolean() {
        return enableMourceBoxBoolean;
    }

    public RelationGraphShowBoxParent setEnableMourceBoxBoolean(Boolean enableMourceBoxBoolean) {
        this.enableMourceBoxBoolean = enableMourceBoxBoolean;
        return this;
    }

    public List<RelationGraphShowBoxPojo> getRelationGraphShowBoxPojoList() {
        return relationGraphShowBoxPojoList;
    }

    public RelationGraphShowBoxParent setRelationGraphShowBoxPojoList(List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList) {
        this.relationGraphShowBoxPojoList = relationGraphShowBoxPojoList;
        return this;
    }
}
