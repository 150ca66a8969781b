/*
 * Serializable bean for one search hit, with no logic: a member, its value with two type fields,
 * and a path held as a list of PathNode.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;

/**
 * 搜索结果节点共享DTO。
 */
public class SearchResultNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String memNum;
    private String memName;
    /**
     * Typed Object; the node serializes only if this value does.
     */
    private Object value;
    private DataTraceValueType valueType;
    private String metricDataType;
    /**
     * PathNode is serializable, so the list serializes as long as its implementation is; order is
     * kept exactly as the setter received it.
     */
    private List<PathNode> path;

    public String getMemNum() { return memNum; }
    public void setMemNum(String memNum) { this.memNum = memNum; }

    public String getMemName() { return memName; }
    public void setMemName(String memName) { this.memName = memName; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    public DataTraceValueType getValueType() { return valueType; }
    public void setValueType(DataTraceValueType valueType) { this.valueType = valueType; }

    public String getMetricDataType() { return metricDataType; }
    public void setMetricDataType(String metricDataType) { this.metricDataType = metricDataType; }

    public List<PathNode> getPath() { return path; }
    public void setPath(List<PathNode> path) { this.path = path; }
}
