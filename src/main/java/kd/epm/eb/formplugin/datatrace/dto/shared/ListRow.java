/*
 * Serializable bean for one list row, with no logic: two per-column string maps, a value with two
 * type fields, a member map and a dataset id, all stored as given.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;

/**
 * 列表行共享DTO。
 */
public class ListRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * cells and codes are separate string maps; nothing here keeps their key sets equal.
     */
    private Map<String, String> cells;
    private Map<String, String> codes;
    /**
     * Typed Object, so the row serializes only if the stored value is serializable.
     */
    private Object value;
    private String metricDataType;
    private DataTraceValueType valueType;
    /**
     * Stored by reference, so sharing one map across rows makes a change through any of them
     * visible in all.
     */
    private Map<String, String> memInfo;
    private String datasetId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public Map<String, String> getCells() { return cells; }
    public void setCells(Map<String, String> cells) { this.cells = cells; }

    public Map<String, String> getCodes() { return codes; }
    public void setCodes(Map<String, String> codes) { this.codes = codes; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    public String getMetricDataType() { return metricDataType; }
    public void setMetricDataType(String metricDataType) { this.metricDataType = metricDataType; }

    public DataTraceValueType getValueType() { return valueType; }
    public void setValueType(DataTraceValueType valueType) { this.valueType = valueType; }

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }
}
