/*
 * An action on the relation graph, made of an id, a cell id and a type, all plain strings with
 * chaining setters. typeString is free text. RelationGraphInteractionTypeEnum lists interaction
 * names, but this class never checks the value against that enum.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;

/**
 * 关系图上的操作
 */
public class RelationGraphActionPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idString;
    private String cellIdString;
    private String typeString;

    public String getIdString() {
        return idString;
    }

    public RelationGraphActionPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public String getCellIdString() {
        return cellIdString;
    }

    public RelationGraphActionPojo setCellIdString(String cellIdString) {
        this.cellIdString = cellIdString;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public RelationGraphActionPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }
}
