/*
 * Holds one node of the relation graph: its id, text, type, x and y position, colour, and a nested
 * data object that carries the node's rows and cells. Every setter returns this, so a node can be
 * built in one chained expression. Nothing is checked or defaulted, so any field left unset stays
 * null.
 */
package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;

/**
 * 关系图的节点
 */
public class RelationGraphNodePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idString;
    private String textString;
    private String typeString;
    /**
     * The coordinates are boxed Integers, so an unset position is null rather than 0. Code that
     * unboxes them must set both first or it gets a NullPointerException.
     */
    private Integer xaxisInteger;
    private Integer yaxisInteger;
    /**
     * This is the root of the node's content tree, which runs from node data to area to rows to
     * cells. Setting null here leaves the node with no content.
     */
    private RelationGraphNodeDataPojo relationGraphNodeDataPojo;

    private String colorString;
    public String getIdString() {
        return idString;
    }

    public RelationGraphNodePojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public String getTextString() {
        return textString;
    }

    public RelationGraphNodePojo setTextString(String textString) {
        this.textString = textString;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public RelationGraphNodePojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public Integer getXaxisInteger() {
        return xaxisInteger;
    }

    public RelationGraphNodePojo setXaxisInteger(Integer xaxisInteger) {
        this.xaxisInteger = xaxisInteger;
        return this;
    }

    public Integer getYaxisInteger() {
        return yaxisInteger;
    }

    public RelationGraphNodePojo setYaxisInteger(Integer yaxisInteger) {
        this.yaxisInteger = yaxisInteger;
        return this;
    }

    public RelationGraphNodeDataPojo getRelationGraphNodeDataPojo() {
        return relationGraphNodeDataPojo;
    }

    public RelationGraphNodePojo setRelationGraphNodeDataPojo(RelationGraphNodeDataPojo relationGraphNodeDataPojo) {
        this.relationGraphNodeDataPojo = relationGraphNodeDataPojo;
        return this;
    }

    public String getColorString() {
        return colorString;
    }

    public RelationGraphNodePojo setColorString(String colorString) {
        this.colorString = colorString;
        return this;
    }
}
