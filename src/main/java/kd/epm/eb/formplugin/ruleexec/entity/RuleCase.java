/*
 * Runtime form of a rule execution scheme. RuleCaseExecTask fills it with rules in entry order and
 * with the resolved execution range, then hands it to RuleExecCommand. The two range maps are
 * filled together, one dimension at a time, so they always share the same keys.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;

/**
 * 规则执行方案（eb_ruleexeccase）的执行形态：按顺序的规则行与选择的执行范围
 */
public class RuleCase {
    private Long id;
    private String caseNumber;
    private Long modelId;
    private Long bizModelId;
    /** 方案类型，见 RuleExecCaseTypeEnum */
    private String type;
    private boolean allowDisable;
    /**
     * Starts as NONE; the task that builds the object never changes it.
     */
    private CaseUpdateStatusEnum status = CaseUpdateStatusEnum.NONE;
    /**
     * There is no setter; callers add rows through the getter, and execution follows list order.
     */
    private List<RuleRow> rowList = new ArrayList<>(16);
    /** 执行时选择的范围（维度编码 → 成员编码），及其中的明细成员 */
    private Map<String, Set<String>> selExecRange = new HashMap<>(16);
    /**
     * Same dimensions as selExecRange, keeping only members that are leaves in the model cache.
     */
    private Map<String, Set<String>> selLeafExecRange = new HashMap<>(16);

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getCaseNumber() { return caseNumber; }
    public void setCaseNumber(String caseNumber) { this.caseNumber = caseNumber; }

    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }

    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    /**
     * Copied from the scheme's allowdisable field.
     */
    public boolean getAllowDisable() { return allowDisable; }
    public void setAllowDisable(boolean allowDisable) { this.allowDisable = allowDisable; }

    public CaseUpdateStatusEnum getStatus() { return status; }
    public void setStatus(CaseUpdateStatusEnum status) { this.status = status; }

    public List<RuleRow> getRowList() { return rowList; }

    public Map<String, Set<String>> getSelExecRange() { return selExecRange; }
    public void setSelExecRange(Map<String, Set<String>> selExecRange) { this.selExecRange = selExecRange; }

    public Map<String, Set<String>> getSelLeafExecRange() { return selLeafExecRange; }
    public void setSelLeafExecRange(Map<String, Set<String>> selLeafExecRange) { this.selLeafExecRange = selLeafExecRange; }
}
