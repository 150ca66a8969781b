/*
 * Serializable response bean with no logic: rule code and name, a target name and value, a list of
 * FormulaElement, and the dataset and view fields; every setter stores what it gets.
 */
package kd.epm.eb.formplugin.datatrace.dto.response;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.datatrace.dto.formula.FormulaElement;

/**
 * 命中规则响应Resp。
 */
public class GetRuleResp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All strings here are stored unchecked, and null is allowed for each.
     */
    private String ruleCode;
    private String ruleName;
    private String targetName;
    /**
     * Typed Object, so any value fits, but the response then serializes only if that value does.
     */
    private Object targetValue;
    private String metricDataType;
    private String datasetId;
    private Map<String, String> viewMap;
    /**
     * Java serialization of this response needs FormulaElement and the list implementation to be
     * serializable; list order is kept as given.
     */
    private List<FormulaElement> elements;

    public String getRuleCode() { return ruleCode; }
    public void setRuleCode(String ruleCode) { this.ruleCode = ruleCode; }

    public String getRuleName() { return ruleName; }
    public void setRuleName(String ruleName) { this.ruleName = ruleName; }

    public String getTargetName() { return targetName; }
    public void setTargetName(String targetName) { this.targetName = targetName; }

    public Object getTargetValue() { return targetValue; }
    public void setTargetValue(Object targetValue) { this.targetValue = targetValue; }

    public String getMetricDataType() { return metricDataType; }
    public void setMetricDataType(String metricDataType) { this.metricDataType = metricDataType; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }

    public List<FormulaElement> getElements() { return elements; }
    public void setElements(List<FormulaElement> elements) { this.elements = elements; }
}
