/*
 * Carries the input of one distributed rule subtask: the model, business model, data set and rule
 * ids, the member range to compute over, and execution flags. RuleTaskSplitter turns each instance
 * into one subtask by serializing it to JSON with fastjson, which reads the getter methods, so a
 * field only travels with the subtask through its getter and setter pair.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分布式规则任务（TaskType.RULE_TASK）的一页：一条规则在一页范围上的计算
 */
public class RuleTaskParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private Long dataSetId;
    private Long ruleId;
    /**
     * Member range of the page: each string key maps to a set of member strings. Only the
     * five-argument constructor or setRange fills it; the no-argument constructor leaves it and
     * all ids null.
     */
    private Map<String, Set<String>> range;
    private List<String> rowMemberRelDims;
    private List<String[]> rowMemberRelList;
    private boolean pushRuleExecution;
    private boolean caseToExecution;
    /**
     * Boxed, unlike the two flags above, so it has a third state. When it is null, fastjson leaves
     * it out of the JSON under its default settings, while a primitive flag always serializes as
     * true or false.
     */
    private Boolean releaseRulePushExecution;

    public RuleTaskParam() {
    }

    public RuleTaskParam(Long modelId, Long bizModelId, Long dataSetId, Long ruleId, Map<String, Set<String>> range) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dataSetId = dataSetId;
        this.ruleId = ruleId;
        this.range = range;
    }

    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }

    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }

    public Long getDataSetId() { return dataSetId; }
    public void setDataSetId(Long dataSetId) { this.dataSetId = dataSetId; }

    public Long getRuleId() { return ruleId; }
    public void setRuleId(Long ruleId) { this.ruleId = ruleId; }

    public Map<String, Set<String>> getRange() { return range; }
    public void setRange(Map<String, Set<String>> range) { this.range = range; }

    public List<String> getRowMemberRelDims() { return rowMemberRelDims; }
    public void setRowMemberRelDims(List<String> rowMemberRelDims) { this.rowMemberRelDims = rowMemberRelDims; }

    public List<String[]> getRowMemberRelList() { return rowMemberRelList; }
    public void setRowMemberRelList(List<String[]> rowMemberRelList) { this.rowMemberRelList = rowMemberRelList; }

    public boolean isPushRuleExecution() { return pushRuleExecution; }
    public void setPushRuleExecution(boolean pushRuleExecution) { this.pushRuleExecution = pushRuleExecution; }

    public boolean isCaseToExecution() { return caseToExecution; }
    public void setCaseToExecution(boolean caseToExecution) { this.caseToExecution = caseToExecution; }

    public Boolean getReleaseRulePushExecution() { return releaseRulePushExecution; }
    public void setReleaseRulePushExecution(Boolean releaseRulePushExecution) { this.releaseRulePushExecution = releaseRulePushExecution; }
}
