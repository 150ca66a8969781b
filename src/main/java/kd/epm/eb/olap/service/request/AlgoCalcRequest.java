/*
 * Holds a calculation request: model, dataset, range and rules are fixed by the constructor, while
 * the relation filter and the execution flag are set afterwards.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则计算请求：数据集上一页范围（维度编码 → 成员编码）内按规则计算。
 * 给出成员关系维度时，只算成员组合在关系行中的单元格。
 */
public class AlgoCalcRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long dataSetId;
    /**
     * Dimension number to the set of member numbers. The cells calculated are the Cartesian
     * product of these sets, so an empty set means no cells.
     */
    private final Map<String, Set<String>> memberInfo;
    private final List<RuleDto> ruleDtos;
    /**
     * Gives the column order of every array in rowMemberRelList. If either this list or that list
     * is unset, CalcBizTemplate applies no relation filter.
     */
    private List<String> rowMemberRelDims;
    /**
     * Each array holds one allowed member combination, aligned with rowMemberRelDims. A cell must
     * match an array exactly to be calculated.
     */
    private List<String[]> rowMemberRelList;
    private Boolean ruleExecCommand = Boolean.FALSE;

    public AlgoCalcRequest(Long modelId, Long dataSetId, Map<String, Set<String>> memberInfo, List<RuleDto> ruleDtos) {
        this.modelId = modelId;
        this.dataSetId = dataSetId;
        this.memberInfo = memberInfo;
        this.ruleDtos = ruleDtos;
    }

    public Long getModelId() { return modelId; }

    public Long getDataSetId() { return dataSetId; }

    public Map<String, Set<String>> getMemberInfo() { return memberInfo; }

    public List<RuleDto> getRuleDtos() { return ruleDtos; }

    public List<String> getRowMemberRelDims() { return rowMemberRelDims; }
    public void setRowMemberRelDims(List<String> rowMemberRelDims) { this.rowMemberRelDims = rowMemberRelDims; }

    public List<String[]> getRowMemberRelList() { return rowMemberRelList; }
    public void setRowMemberRelList(List<String[]> rowMemberRelList) { this.rowMemberRelList = rowMemberRelList; }

    /** 由规则执行方案发起 */
    public void setRuleExecCommand(Boolean ruleExecCommand) { this.ruleExecCommand = ruleExecCommand; }
}
