/*
 * One step of data tracking, either a node or a cell. It carries what is needed to show and follow
 * that step: a type, name and HTML info text; the current node and cell ids; the later node's id
 * and that node's left cell ids; three flags; a dataset id; member mappings keyed by dimension;
 * member and cell lists; and graph models keyed by string. RelationGraphDataTrackingPojo holds a
 * list of these items. Setters return this and store the collections they are given without
 * copying them, so a caller who later edits a set or map also changes the item.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.CellPojo;

/**
 * 数据追踪的一项：节点或单元格。
 */
public class RelationGraphDataTrackingItemPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is free text. RelationGraphDataTrackingTypeEnum offers NODE and CELL, but nothing here
     * checks the value against that enum.
     */
    private String typeString;
    private String nameString;
    private String infoHtmlString;
    private String currentNodeIdString;
    private String currentCellIdString;
    private String laterNodeIdString;
    /**
     * Because this is a Set, a cell id added twice appears only once.
     */
    private Set<String> laterNodeLeftCellIdStringSet;
    /**
     * leftBoolean, withoutNextNodeBoolean and refFuncFlag are boxed Booleans that are null until
     * set. Code that writes if (flag) throws a NullPointerException on an unset item, so compare
     * with Boolean.TRUE.equals instead.
     */
    private Boolean leftBoolean;
    private Boolean withoutNextNodeBoolean;
    private Boolean refFuncFlag;
    /**
     * This is a boxed Long and stays null when no dataset id was set.
     */
    private Long dataSetId;
    /**
     * Both maps are keyed by a dimension string. The first map holds one member number per
     * dimension, and the second holds a set of member numbers per dimension.
     */
    private Map<String, String> dimensionAndMemberNumberMap;
    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;
    /**
     * Java serialization of an item with these lists or the model map filled works only if
     * MemberPojo, CellPojo, RelationGraphModelPojo and the chosen collection classes are
     * Serializable at run time.
     */
    private List<MemberPojo> memberPojoList;
    private List<CellPojo> cellPojoList;
    private Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap;

    public String getTypeString() {
        return typeString;
    }

    public RelationGraphDataTrackingItemPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public RelationGraphDataTrackingItemPojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public String getInfoHtmlString() {
        return infoHtmlString;
    }

    public RelationGraphDataTrackingItemPojo setInfoHtmlString(String infoHtmlString) {
        this.infoHtmlString = infoHtmlString;
        return this;
    }

    public String getCurrentNodeIdString() {
        return currentNodeIdString;
    }

    public RelationGraphDataTrackingItemPojo setCurrentNodeIdString(String currentNodeIdString) {
        this.currentNodeIdString = currentNodeIdString;
        return this;
    }

    public String getCurrentCellIdString() {
        return currentCellIdString;
    }

    public RelationGraphDataTrackingItemPojo setCurrentCellIdString(String currentCellIdString) {
        this.currentCellIdString = currentCellIdString;
        return this;
    }

    public String getLaterNodeIdString() {
        return laterNodeIdString;
    }

    public RelationGraphDataTrackingItemPojo setLaterNodeIdString(String laterNodeIdString) {
        this.laterNodeIdString = laterNodeIdString;
        return this;
    }

    public Set<String> getLaterNodeLeftCellIdStringSet() {
        return laterNodeLeftCellIdStringSet;
    }

    public RelationGraphDataTrackingItemPojo setLaterNodeLeftCellIdStringSet(Set<String> laterNodeLeftCellIdStringSet) {
        this.laterNodeLeftCellIdStringSet = laterNodeLeftCellIdStringSet;
        return this;
    }

    public Boolean getLeftBoolean() {
        return leftBoolean;
    }

    public RelationGraphDataTrackingItemPojo setLeftBoolean(Boolean leftBoolean) {
        this.leftBoolean = leftBoolean;
        return this;
    }

    public Boolean getWithoutNextNodeBoolean() {
        return withoutNextNodeBoolean;
    }

    public RelationGraphDataTrackingItemPojo setWithoutNextNodeBoolean(Boolean withoutNextNodeBoolean) {
        this.withoutNextNodeBoolean = withoutNextNodeBoolean;
        return this;
    }

    public Boolean getRefFuncFlag() {
        return refFuncFlag;
    }

    public RelationGraphDataTrackingItemPojo setRefFuncFlag(Boolean refFuncFlag) {
        this.refFuncFlag = refFuncFlag;
        return this;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public RelationGraphDataTrackingItemPojo setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
        return this;
    }

    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public RelationGraphDataTrackingItemPojo setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
        return this;
    }

    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
        return dimensionAndMemberNumberSetMap;
    }

    public RelationGraphDataTrackingItemPojo setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
        this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
        return this;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public RelationGraphDataTrackingItemPojo setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
        return this;
    }

    public List<CellPojo> getCellPojoList() {
        return cellPojoList;
    }

    public RelationGraphDataTrackingItemPojo setCellPojoList(List<CellPojo> cellPojoList) {
        this.cellPojoList = cellPojoList;
        return this;
    }

    public Map<String, RelationGraphModelPojo> getItemRelationGraphModelPojoMap() {
        return itemRelationGraphModelPojoMap;
    }

    public RelationGraphDataTrackingItemPojo setItemRelationGraphModelPojoMap(Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap) {
        this.itemRelationGraphModelPojoMap = itemRelationGraphModelPojoMap;
        return this;
    }
}
