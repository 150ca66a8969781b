/*
 * One cell in a node's data area: an id, a displayed value, a style, a list of MethodPojo entries,
 * a flag for background-colour updates, and a list of type strings. It is the leaf of the content
 * tree that runs node data, area, row, cell. Setters return this for chaining and store lists by
 * reference without copying.
 */
package kd.epm.eb.common.rule.relation.graph.data;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.pojo.MethodPojo;

/**
 * 节点数据区的单元格
 */
public class RelationGraphNodeDataCellPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idString;
    private String valueString;
    private StylePojo stylePojo;
    /**
     * Kept in the order given; the setter stores the caller's list itself, so edits made to that
     * list afterwards change this cell too.
     */
    private List<MethodPojo> methodPojoList;
    /**
     * This is a boxed Boolean, so there are three states: null, false and true. Test it with
     * Boolean.TRUE.equals rather than unboxing, because an unset cell would throw a
     * NullPointerException.
     */
    private Boolean notUpdateBackgroundColorBoolean;

    /**
     * A cell can carry several type strings at once, unlike the single typeString used by nodes,
     * menu items and boxes.
     */
    private List<String> typeStringList;
    public String getIdString() {
        return idString;
    }

    public RelationGraphNodeDataCellPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public String getValueString() {
        return valueString;
    }

    public RelationGraphNodeDataCellPojo setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public RelationGraphNodeDataCellPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public List<MethodPojo> getMethodPojoList() {
        return methodPojoList;
    }

    public RelationGraphNodeDataCellPojo setMethodPojoList(List<MethodPojo> methodPojoList) {
        this.methodPojoList = methodPojoList;
        return this;
    }

    public Boolean getNotUpdateBackgroundColorBoolean() {
        return notUpdateBackgroundColorBoolean;
    }

    public RelationGraphNodeDataCellPojo setNotUpdateBackgroundColorBoolean(Boolean notUpdateBackgroundColorBoolean) {
        this.notUpdateBackgroundColorBoolean = notUpdateBackgroundColorBoolean;
        return this;
    }

    public List<String> getTypeStringList() {
        return typeStringList;
    }

    public RelationGraphNodeDataCellPojo setTypeStringList(List<String> typeStringList) {
        this.typeStringList = typeStringList;
        return this;
    }
}
