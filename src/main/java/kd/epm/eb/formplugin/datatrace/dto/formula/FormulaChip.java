/*
 * Holds one operand of a formula as a serializable bean: a chip with a display name, a value, how
 * that value was produced, and the member map, drill dimensions and reference-function scope used
 * to trace it further. The constructor fixes the inherited type tag to "chip", which sets it apart
 * from the operator ("operator") and paren ("paren") elements that make up the same formula.
 */
package kd.epm.eb.formplugin.datatrace.dto.formula;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.datatrace.dto.shared.DrillDimension;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;

public class FormulaChip extends FormulaElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Object value;
    private DataTraceValueType valueType;
    /**
     * Each collection field is stored by reference, not copied, and stays null until its setter
     * runs.
     */
    private Map<String, String> memInfo;
    private List<DrillDimension> drillDimensions;
    /**
     * Keyed sets of strings, so each key holds no duplicates and no order; callers must check for
     * null before iterating.
     */
    private Map<String, Set<String>> refFuncMemberScope;
    private String refFuncDatasetId;
    private String metricDataType;

    /**
     * Every instance starts with the type tag "chip", and nothing in this class changes it
     * afterwards.
     */
    public FormulaChip() {
        this.type = "chip";
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    public DataTraceValueType getValueType() { return valueType; }
    public void setValueType(DataTraceValueType valueType) { this.valueType = valueType; }

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }

    public List<DrillDimension> getDrillDimensions() { return drillDimensions; }
    public void setDrillDimensions(List<DrillDimension> drillDimensions) { this.drillDimensions = drillDimensions; }

    public Map<String, Set<String>> getRefFuncMemberScope() { return refFuncMemberScope; }
    public void setRefFuncMemberScope(Map<String, Set<String>> refFuncMemberScope) { this.refFuncMemberScope = refFuncMemberScope; }

    public String getRefFuncDatasetId() { return refFuncDatasetId; }
    public void setRefFuncDatasetId(String refFuncDatasetId) { this.refFuncDatasetId = refFuncDatasetId; }

    public String getMetricDataType() { return metricDataType; }
    public void setMetricDataType(String metricDataType) { this.metricDataType = metricDataType; }
}
