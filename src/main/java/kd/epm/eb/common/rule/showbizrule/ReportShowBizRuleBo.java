/*
 * Carries one business rule as it is shown for a report cell. It holds the rule's identity (model,
 * template, id, number and name), the formula text, the left target member and the right member
 * list, the functions used, dataset and view ids, and maps of function values. Through
 * beforeReportShowBizRuleBo a rule points back to the rule it was drilled from, forming a chain
 * that ends at null. No field has a default value, so any of them may be null.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * 一个单元格命中的业务规则：规则编码、名称、公式，等号左边的目标成员和右边引用的成员及其取值。
 */
public class ReportShowBizRuleBo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long templateId;
    private String number;
    private String name;
    private String formulaString;
    private ReportShowBizRuleMemberBo leftMember;
    private List<ReportShowBizRuleMemberBo> rightMembers;
    /**
     * Each function may hold nested functions in its parameter map, and
     * RuleFunctionUtils.putInChildFun can flatten them into a map by key.
     */
    private List<RuleFunction> function;
    private Long busModelByDataSet;
    /**
     * Sets of member numbers for the left side, keyed by dimension.
     * RuleFunctionUtils.removeNotCalcMembers strips blank and $ entries from a map of this shape
     * in place.
     */
    private Map<String, Set<String>> leftMemberCollect;
    /**
     * leftDataSetId and ruleDataSetId are separate fields, and nothing here keeps them equal.
     */
    private Long leftDataSetId;
    /**
     * View ids keyed by string. This is the same shape as the viewNumberMap that
     * RuleFunctionUtils.getDimensionViewId reads.
     */
    private Map<String, Long> viewMap;
    /**
     * This is declared as Object, so Java serialization of the rule succeeds only if the object
     * stored here is Serializable at run time.
     */
    private Object analysisContext;
    private Map<String, String> funcValueMap;
    /**
     * Like funcValueMap, this is keyed by string, but each entry holds an inner map from an
     * Integer to a string rather than a single string.
     */
    private Map<String, Map<Integer, String>> showInPageFuncValueMap;

    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }

    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getFormulaString() { return formulaString; }
    public void setFormulaString(String formulaString) { this.formulaString = formulaString; }

    public ReportShowBizRuleMemberBo getLeftMember() { return leftMember; }
    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) { this.leftMember = leftMember; }

    public List<ReportShowBizRuleMemberBo> getRightMembers() { return rightMembers; }
    public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) { this.rightMembers = rightMembers; }

    public List<RuleFunction> getFunction() { return function; }
    public void setFunction(List<RuleFunction> function) { this.function = function; }

    public Long getBusModelByDataSet() { return busModelByDataSet; }
    public void setBusModelByDataSet(Long busModelByDataSet) { this.busModelByDataSet = busModelByDataSet; }

    public Map<String, Set<String>> getLeftMemberCollect() { return leftMemberCollect; }
    public void setLeftMemberCollect(Map<String, Set<String>> leftMemberCollect) { this.leftMemberCollect = leftMemberCollect; }

    public Long getLeftDataSetId() { return leftDataSetId; }
    public void setLeftDataSetId(Long leftDataSetId) { this.leftDataSetId = leftDataSetId; }

    public Map<String, Long> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, Long> viewMap) { this.viewMap = viewMap; }

    public Object getAnalysisContext() { return analysisContext; }
    public void setAnalysisContext(Object analysisContext) { this.analysisContext = analysisContext; }

    public Map<String, String> getFuncValueMap() { return funcValueMap; }
    public void setFuncValueMap(Map<String, String> funcValueMap) { this.funcValueMap = funcValueMap; }

    public Map<String, Map<Integer, String>> getShowInPageFuncValueMap() { return showInPageFuncValueMap; }
    public void setShowInPageFuncValueMap(Map<String, Map<Integer, String>> showInPageFuncValueMap) { this.showInPageFuncValueMap = showInPageFuncValueMap; }

    /** 规则id */
    private Long id;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    /** 从上一条规则的右边成员钻取到本规则时，上一条规则及该成员的键 */
    private ReportShowBizRuleBo beforeReportShowBizRuleBo;
    private String beforeRightMemberKey;
    /** 规则左边所在的数据集 */
    private Long ruleDataSetId;

    /**
     * Calling this getter repeatedly walks back along the drill chain until it reaches null.
     * Serializing a rule also serializes every earlier rule in its chain.
     */
    public ReportShowBizRuleBo getBeforeReportShowBizRuleBo() { return beforeReportShowBizRuleBo; }
    public void setBeforeReportShowBizRuleBo(ReportShowBizRuleBo beforeReportShowBizRuleBo) { this.beforeReportShowBizRuleBo = beforeReportShowBizRuleBo; }

    public String getBeforeRightMemberKey() { return beforeRightMemberKey; }
    public void setBeforeRightMemberKey(String beforeRightMemberKey) { this.beforeRightMemberKey = beforeRightMemberKey; }

    public Long getRuleDataSetId() { return ruleDataSetId; }
    public void setRuleDataSetId(Long ruleDataSetId) { this.ruleDataSetId = ruleDataSetId; }
}
