/*
 * Caches and parameters shared by all rules of one scheme run. The model cache, view map, member
 * properties, variable values, execution config and successor map are fixed when the object is
 * built. The selected ranges, period-to-year map and push flag are set afterwards through setters.
 * The template range map is filled in place through its getter.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;

/**
 * 一次方案执行中各规则共用的缓存与参数
 */
public class RuleExecContext {
    /**
     * Model cache passed in by the caller; every rule in the run reads from this one instance.
     */
    private final IModelCacheHelper modelCache;
    private final Map<String, Long> viewMap;
    private final MemberPropCache memberPropCache;
    /**
     * Nested map passed in whole at construction; the context never copies or changes it.
     */
    private final Map<String, Map<String, Set<String>>> varValues;
    private final ExecuteRuleConfig execConfig;
    /** 规则 id → 引用其结果的规则 id */
    private final Map<String, Set<String>> offSuccessorMap;
    /**
     * Null until set; readers must cope with a missing range before the setter runs.
     */
    private Map<String, Set<String>> selExecRange;
    private Map<String, Set<String>> selLeafExecRange;
    /** 期间成员编码 → 所属年度成员编码 */
    private Map<String, String> bpMemberYearMap;
    /**
     * Defaults to false.
     */
    private boolean pushRuleExecution;
    /** 模板 id → 模板的维度成员范围，按模板优化时逐个读入 */
    private final Map<Long, Map<String, Set<String>>> templateModelMap = new HashMap<>(16);

    public RuleExecContext(IModelCacheHelper modelCache, Map<String, Long> viewMap, MemberPropCache memberPropCache,
                           Map<String, Map<String, Set<String>>> varValues, ExecuteRuleConfig execConfig,
                           Map<String, Set<String>> offSuccessorMap) {
        this.modelCache = modelCache;
        this.viewMap = viewMap;
        this.memberPropCache = memberPropCache;
        this.varValues = varValues;
        this.execConfig = execConfig;
        this.offSuccessorMap = offSuccessorMap;
    }

    public IModelCacheHelper getModelCache() { return modelCache; }

    public Map<String, Long> getViewMap() { return viewMap; }

    public MemberPropCache getMemberPropCache() { return memberPropCache; }

    public Map<String, Map<String, Set<String>>> getVarValues() { return varValues; }

    public ExecuteRuleConfig getExecConfig() { return execConfig; }

    public Map<String, Set<String>> getOffSuccessorMap() { return offSuccessorMap; }

    public Map<String, Set<String>> getSelExecRange() { return selExecRange; }
    public void setSelExecRange(Map<String, Set<String>> selExecRange) { this.selExecRange = selExecRange; }

    public Map<String, Set<String>> getSelLeafExecRange() { return selLeafExecRange; }
    public void setSelLeafExecRange(Map<String, Set<String>> selLeafExecRange) { this.selLeafExecRange = selLeafExecRange; }

    public Map<String, String> getBpMemberYearMap() { return bpMemberYearMap; }
    public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) { this.bpMemberYearMap = bpMemberYearMap; }

    public boolean isPushRuleExecution() { return pushRuleExecution; }
    public void setPushRuleExecution(boolean pushRuleExecution) { this.pushRuleExecution = pushRuleExecution; }

    public Map<Long, Map<String, Set<String>>> getTemplateModelMap() { return templateModelMap; }
}
