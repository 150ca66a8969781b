/*
 * Serializable response bean with no logic: an indicator name, its value with two type fields, two
 * lists of dimension DTOs, and datasetId and viewMap; setters keep references as given.
 */
package kd.epm.eb.formplugin.datatrace.dto.response;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.datatrace.dto.shared.DimensionItem;
import kd.epm.eb.formplugin.datatrace.dto.shared.DrillDimension;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;

/**
 * initData / resetData 响应Resp。
 */
public class InitDataResp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String indicatorName;
    /**
     * Typed Object, so it can hold any value, but the response serializes only if that value is
     * serializable.
     */
    private Object value;
    /**
     * metricDataType is a free string while valueType is an enum; nothing here keeps the two
     * consistent or requires either to be set.
     */
    private String metricDataType;
    private DataTraceValueType valueType;
    /**
     * Serialization also requires DimensionItem, DrillDimension and the list implementations to be
     * serializable; null lists stay null.
     */
    private List<DimensionItem> dimensions;
    private List<DrillDimension> drillDimensions;
    private String datasetId;
    private Map<String, String> viewMap;

    public String getIndicatorName() { return indicatorName; }
    public void setIndicatorName(String indicatorName) { this.indicatorName = indicatorName; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    public String getMetricDataType() { return metricDataType; }
    public void setMetricDataType(String metricDataType) { this.metricDataType = metricDataType; }

    public DataTraceValueType getValueType() { return valueType; }
    public void setValueType(DataTraceValueType valueType) { this.valueType = valueType; }

    public List<DimensionItem> getDimensions() { return dimensions; }
    public void setDimensions(List<DimensionItem> dimensions) { this.dimensions = dimensions; }

    public List<DrillDimension> getDrillDimensions() { return drillDimensions; }
    public void setDrillDimensions(List<DrillDimension> drillDimensions) { this.drillDimensions = drillDimensions; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }
}
