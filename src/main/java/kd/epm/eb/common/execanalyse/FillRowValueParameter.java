/*
 * Mutable bag of everything needed to write values into newly inserted grid rows, filled through
 * setters by the caller and read by the filling code. Every field except redRolCols starts null,
 * zero or false, so a reader cannot assume one was set. Collections are stored and returned
 * without copies.
 */
package kd.epm.eb.common.execanalyse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 向表格新插入的行填值的参数：行对应的数据、列、显示方式与单位，以及要标红的单元格
 */
public class FillRowValueParameter {

    private IModelCacheHelper modelCacheHelper;
    private Map<String, Object[]> analyseDataMap;
    private int[] newEntryRows;
    private List<String> insertEntryKeys;
    /**
     * Dimension key to queried members, the same shape as AnalyseQueryParameter.getQueryParam.
     */
    private Map<String, List<String>> queryParam;
    private List<String> colKeyList;
    private Map<String, String> colKeys;
    private MemberShowType showType;
    /**
     * Held as an int rather than the UnitEnum used by ExecuteAnalyseShowSetting, so any conversion
     * happens before it is set.
     */
    private int unit;
    /**
     * Starts at 0 here while ExecuteAnalyseShowSetting defaults to 2; nothing copies one to the
     * other.
     */
    private int metricScale;
    private boolean showSqe;
    /**
     * Column settings keyed by their id, matching SchemeColSetting.getId.
     */
    private Map<Long, SchemeColSetting> colSettingMap;
    private Long datasetId;
    /**
     * Raw map, like the one in AnalyseQueryParameter, passed through with no type checks.
     */
    private Map metricDisplay;
    /**
     * Same shape as SchemeDimension.getDimProperties: dimension number to the ids of the
     * properties shown.
     */
    private Map<String, List<Long>> dimProperties;
    private String mainDimKey;
    private String mainMember;
    /**
     * Boxed and null until set, so unboxing it while unset throws NullPointerException.
     */
    private Boolean expand;
    /**
     * Same grouping type that AnalyseQueryParameter keeps; null until set.
     */
    private AnalyseColTypeGroup analyseColTypeGroup;
    private List<String> rowDimKeys;
    private Map<String, Map<String, String>> hasAdjustMemberMap;
    /**
     * Row number to the column keys of cells to mark red; it starts empty and has no setter, so
     * entries are added through the getter.
     */
    private Map<Integer, List<String>> redRolCols = new HashMap<>(16);

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public Map<String, Object[]> getAnalyseDataMap() {
        return analyseDataMap;
    }

    public void setAnalyseDataMap(Map<String, Object[]> analyseDataMap) {
        this.analyseDataMap = analyseDataMap;
    }

    public int[] getNewEntryRows() {
        return newEntryRows;
    }

    public void setNewEntryRows(int[] newEntryRows) {
        this.newEntryRows = newEntryRows;
    }

    public List<String> getInsertEntryKeys() {
        return insertEntryKeys;
    }

    public void setInsertEntryKeys(List<String> insertEntryKeys) {
        this.insertEntryKeys = insertEntryKeys;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public MemberShowType getShowType() {
        return showType;
    }

    public void setShowType(MemberShowType showType) {
        this.showType = showType;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getMetricScale() {
        return metricScale;
    }

    public void setMetricScale(int metricScale) {
        this.metricScale = metricScale;
    }

    public boolean isShowSqe() {
        return showSqe;
    }

    public void setShowSqe(boolean showSqe) {
        this.showSqe = showSqe;
    }

    public Map<Long, SchemeColSetting> getColSettingMap() {
        return colSettingMap;
    }

    public void setColSettingMap(Map<Long, SchemeColSetting> colSettingMap) {
        this.colSettingMap = colSettingMap;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map metricDisplay) {
        this.metricDisplay = metricDisplay;
    }

    public Map<String, List<Long>> getDimProperties() {
        return dimProperties;
    }

    public void setDimProperties(Map<String, List<Long>> dimProperties) {
        this.dimProperties = dimProperties;
    }

    public String getMainDimKey() {
        return mainDimKey;
    }

    public void setMainDimKey(String mainDimKey) {
        this.mainDimKey = mainDimKey;
    }

    public String getMainMember() {
        return mainMember;
    }

    public void setMainMember(String mainMember) {
        this.mainMember = mainMember;
    }

    public Boolean getExpand() {
        return expand;
    }

    public void setExpand(Boolean expand) {
        this.expand = expand;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public Map<String, Map<String, String>> getHasAdjustMemberMap() {
        return hasAdjustMemberMap;
    }

    public void setHasAdjustMemberMap(Map<String, Map<String, String>> hasAdjustMemberMap) {
        this.hasAdjustMemberMap = hasAdjustMemberMap;
    }

    public Map<Integer, List<String>> getRedRolCols() {
        return redRolCols;
    }
}
