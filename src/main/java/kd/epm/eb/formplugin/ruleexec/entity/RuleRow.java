/*
 * One row of an execution scheme: a rule plus the range the scheme chose for it. RuleCaseExecTask
 * builds a row for each enabled rule and gives every row the same range map.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 执行方案的一行：一条规则，及其在方案中选的执行范围
 */
public class RuleRow {
    /**
     * Fixed for the life of the row; only the ranges can change.
     */
    private final RuleDto ruleDto;
    /** 方案中为该规则选的范围条件（维度编码 → 成员条件） */
    private Map<String, List<MemberCondition>> execRange;
    /** 已算好的补充范围；有值时不再按条件解析 */
    private Map<String, Set<String>> fillExecRange;
    private ShrekPageTypeConfig shrekPageTypeConfig;

    public RuleRow(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() { return ruleDto; }

    public Map<String, List<MemberCondition>> getExecRange() { return execRange; }
    /**
     * RuleCaseExecTask passes one shared map to every row, so changing it through one row changes
     * it for all.
     */
    public void setExecRange(Map<String, List<MemberCondition>> execRange) { this.execRange = execRange; }

    /**
     * No setter is shown here, so this stays null unless it is set elsewhere.
     */
    public Map<String, Set<String>> getFillExecRange() { return fillExecRange; }

    public ShrekPageTypeConfig getShrekPageTypeConfig() { return shrekPageTypeConfig; }
    public void setShrekPageTypeConfig(ShrekPageTypeConfig shrekPageTypeConfig) { this.shrekPageTypeConfig = shrekPageTypeConfig; }
}
