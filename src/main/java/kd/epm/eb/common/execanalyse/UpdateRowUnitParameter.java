/*
 * Mutable holder that gathers every input needed to recompute a table's row values for a new unit,
 * so the whole set can be passed as one object. Callers fill it through setters and read it back
 * through getters. Nothing is checked or defaulted. Reference fields stay null until set, and the
 * int and long fields start at zero. Each getter returns the stored map or list itself, so a
 * change made through a getter's result is seen by every later reader.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 按新单位重算表格各行数值的参数
 */
public class UpdateRowUnitParameter {

    private IModelCacheHelper modelCacheHelper;
    private Map<String, Object[]> analyseDataMap;
    private Map<String, List<String>> queryParam;
    private Map<String, String> colKeys;
    private List<String> rowControlKeys;
    private int unit;
    private int metricScale;
    private boolean showSqe;
    private Map<Long, SchemeColSetting> colSettingMap;
    /**
     * Raw map, so its key and value types are not checked here; readers must cast the entries
     * themselves.
     */
    private Map metricDisplay;
    private List<String> colKeyList;
    private long dataSetId;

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

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public List<String> getRowControlKeys() {
        return rowControlKeys;
    }

    public void setRowControlKeys(List<String> rowControlKeys) {
        this.rowControlKeys = rowControlKeys;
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

    public Map getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map metricDisplay) {
        this.metricDisplay = metricDisplay;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(long dataSetId) {
        this.dataSetId = dataSetId;
    }
}
