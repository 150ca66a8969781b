/*
 * Serializable page model for the relation graph, assembled with setters that each return this,
 * for example new RelationGraphModelPojo().setTitleString(t).setFocusNodeIdString(id). It holds
 * display text, a focus node id, two Boolean behaviour flags, a map of custom parameters, two
 * RelationGraphDataPojo instances, an action object and a show-box object. Holding a second data
 * object lets the page keep one set of nodes and links next to a fuller one; nothing here keeps
 * them consistent or derives one from the other.
 */
package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;
import java.util.Map;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxParent;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;

/**
 * 关系图页面的模型
 */
public class RelationGraphModelPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String titleString;
    private String graphTitleString;
    /**
     * Stored as given; this class does no escaping or validation of the markup.
     */
    private String infoHtmlString;
    /**
     * Plain String id; this class does not check that any node in either data object has it.
     */
    private String focusNodeIdString;
    /**
     * Boxed Booleans, null until set, so a reader must pick a default for null instead of
     * unboxing.
     */
    private Boolean clickToExpandBoolean;
    private Boolean disableContextmenuBoolean;
    /**
     * Map stored by reference, so later changes the caller makes to it are seen here.
     */
    private Map<String, String> customParamMap;
    private RelationGraphDataPojo relationGraphDataPojo;
    /**
     * A separate field from relationGraphDataPojo; setting one never changes the other, though the
     * same object may be passed to both setters.
     */
    private RelationGraphDataPojo fullRelationGraphDataPojo;
    /**
     * Null until set; for Java serialization of this model to succeed, the stored object must
     * itself be Serializable.
     */
    private RelationGraphActionPojo relationGraphActionPojo;
    /**
     * Any subtype of RelationGraphShowBoxParent can be stored here, and it too must be
     * Serializable for this model to serialize.
     */
    private RelationGraphShowBoxParent relationGraphShowBoxParent;

    public String getTitleString() {
        return titleString;
    }

    public RelationGraphModelPojo setTitleString(String titleString) {
        this.titleString = titleString;
        return this;
    }

    public String getGraphTitleString() {
        return graphTitleString;
    }

    public RelationGraphModelPojo setGraphTitleString(String graphTitleString) {
        this.graphTitleString = graphTitleString;
        return this;
    }

    public String getInfoHtmlString() {
        return infoHtmlString;
    }

    public RelationGraphModelPojo setInfoHtmlString(String infoHtmlString) {
        this.infoHtmlString = infoHtmlString;
        return this;
    }

    public String getFocusNodeIdString() {
        return focusNodeIdString;
    }

    public RelationGraphModelPojo setFocusNodeIdString(String focusNodeIdString) {
        this.focusNodeIdString = focusNodeIdString;
        return this;
    }

    public Boolean getClickToExpandBoolean() {
        return clickToExpandBoolean;
    }

    public RelationGraphModelPojo setClickToExpandBoolean(Boolean clickToExpandBoolean) {
        this.clickToExpandBoolean = clickToExpandBoolean;
        return this;
    }

    public Boolean getDisableContextmenuBoolean() {
        return disableContextmenuBoolean;
    }

    public RelationGraphModelPojo setDisableContextmenuBoolean(Boolean disableContextmenuBoolean) {
        this.disableContextmenuBoolean = disableContextmenuBoolean;
        return this;
    }

    public Map<String, String> getCustomParamMap() {
        return customParamMap;
    }

    public RelationGraphModelPojo setCustomParamMap(Map<String, String> customParamMap) {
        this.customParamMap = customParamMap;
        return this;
    }

    public RelationGraphDataPojo getRelationGraphDataPojo() {
        return relationGraphDataPojo;
    }

    public RelationGraphModelPojo setRelationGraphDataPojo(RelationGraphDataPojo relationGraphDataPojo) {
        this.relationGraphDataPojo = relationGraphDataPojo;
        return this;
    }

    public RelationGraphDataPojo getFullRelationGraphDataPojo() {
        return fullRelationGraphDataPojo;
    }

    public RelationGraphModelPojo setFullRelationGraphDataPojo(RelationGraphDataPojo fullRelationGraphDataPojo) {
        this.fullRelationGraphDataPojo = fullRelationGraphDataPojo;
        return this;
    }

    public RelationGraphActionPojo getRelationGraphActionPojo() {
        return relationGraphActionPojo;
    }

    public RelationGraphModelPojo setRelationGraphActionPojo(RelationGraphActionPojo relationGraphActionPojo) {
        this.relationGraphActionPojo = relationGraphActionPojo;
        return this;
    }

    public RelationGraphShowBoxParent getRelationGraphShowBoxParent() {
        return relationGraphShowBoxParent;
    }

    public RelationGraphModelPojo setRelationGraphShowBoxParent(RelationGraphShowBoxParent relationGraphShowBoxParent) {
        this.relationGraphShowBoxParent = relationGraphShowBoxParent;
        return this;
    }
}
