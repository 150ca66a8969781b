/*
 * Mutable bag of everything a formula needs when it is turned into display panels: model cache,
 * rule, left-side members, data set, views and the fetched values. All fields start null and are
 * set one by one through setters. Of these, the shown rendering code reads only ruleMemberMap and
 * funcValueMap, and it treats a null map as having no entries.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 公式转为展示单元时的环境：成员引用对应的成员、函数与其取值。
 */
public class PanelEnvironment {
    private IModelCacheHelper modelCache;
    private String ruleKey;
    /**
     * Keyed by member key, the MEMBER_KEY_PREFIX followed by the member's position in the formula;
     * a missing entry makes the panel show the raw reference and the value "NULL".
     */
    private Map<String, ReportShowBizRuleMemberBo> ruleMemberMap;
    private Map<String, RuleFunction> functionMap;
    private RuleDto ruleDto;
    private Map<String, Set<String>> leftMemberCollect;
    private Long leftDataSetId;
    private Map<String, Long> viewMap;
    private Object analysisContext;
    /**
     * Keyed by function name without the '@', as parseText stores it; a missing entry gives a
     * function panel a null value.
     */
    private Map<String, String> funcValueMap;
    private Map<String, Map<Integer, String>> showInPageFuncValueMap;

    public IModelCacheHelper getModelCache() { return modelCache; }
    public void setModelCache(IModelCacheHelper modelCache) { this.modelCache = modelCache; }

    public String getRuleKey() { return ruleKey; }
    public void setRuleKey(String ruleKey) { this.ruleKey = ruleKey; }

    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() { return ruleMemberMap; }
    public void setRuleMemberMap(Map<String, ReportShowBizRuleMemberBo> ruleMemberMap) { this.ruleMemberMap = ruleMemberMap; }

    public Map<String, RuleFunction> getFunctionMap() { return functionMap; }
    public void setFunctionMap(Map<String, RuleFunction> functionMap) { this.functionMap = functionMap; }

    public RuleDto getRuleDto() { return ruleDto; }
    public void setRuleDto(RuleDto ruleDto) { this.ruleDto = ruleDto; }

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
}
