/*
 * Reads rules from eb_bizruleset on every call, enabled or not, and builds RuleDto objects with
 * the same left-member parsing as RuleCacheService. Variable values, when given, replace the
 * variable references in the left members after the use-scope members are added. Results follow
 * seq order from the query.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 业务规则的读取：业务模型（bizctrlrange）下的全部规则，或满足条件的规则，按 seq 排序，带状态与公式左边的成员（含适用范围）。
 * 变量值（维度 → 变量 "编码!名称" → 成员）给出时，左边成员中的变量换成其取值的成员。
 */
public class RuleService {

    private static final RuleService INSTANCE = new RuleService();

    private RuleService() {
    }

    public static RuleService getInstance() {
        return INSTANCE;
    }

    public List<RuleDto> listRule(Long bizModelId, Boolean withMembers, Map<String, Map<String, Set<String>>> varValues) {
        // Unlike RuleCacheService, this filter does not require status 1, so disabled rules are
        // returned with status false.
        return listRule(new QFilter("bizctrlrange", "=", bizModelId), withMembers, varValues);
    }

    public List<RuleDto> listRule(QFilter filter, Boolean withMembers, Map<String, Map<String, Set<String>>> varValues) {
        List<RuleDto> rules = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_bizruleset",
                "id,number,name,formula,executerange,status,bizctrlrange,usescope,model", filter.toArray(), "seq")) {
            RuleDto dto = new RuleDto();
            dto.setId(row.getLong("id"));
            dto.setNumber(row.getString("number"));
            dto.setName(row.getString("name"));
            dto.setFormula(row.getString("formula"));
            // Status is true only for the string "1".
            dto.setStatus("1".equals(row.getString("status")));
            dto.setBizCtrlRangeId(row.getLong("bizctrlrange"));
            dto.setLeafFeature(LeafFeature.of(row.getString("executerange")));
            dto.setLeftMembers(RuleCacheService.parseLeftMembers(dto.getFormula()));
            RuleCacheService.addUseScope(dto.getLeftMembers(), row.getString("usescope"), row.getLong("model"));
            // Replacement runs after the use scope is added, so variables that come from the use
            // scope are replaced too.
            if (varValues != null) {
                replaceVariables(dto.getLeftMembers(), varValues);
            }
            rules.add(dto);
        }
        return rules;
    }

    private static void replaceVariables(Map<String, Set<String>> members, Map<String, Map<String, Set<String>>> varValues) {
        // setValue on a LinkedHashMap entry replaces the value in place and keeps the dimension
        // order.
        for (Map.Entry<String, Set<String>> entry : members.entrySet()) {
            Map<String, Set<String>> dimVars = varValues.get(entry.getKey());
            if (dimVars == null) {
                continue;
            }
            Set<String> replaced = new LinkedHashSet<>(entry.getValue().size());
            for (String number : entry.getValue()) {
                Set<String> values = null;
                for (Map.Entry<String, Set<String>> var : dimVars.entrySet()) {
                    // Variable keys have the form "number!name", and only the part before "!" is
                    // compared; with no break, the last matching key wins.
                    if (var.getKey().split("!")[0].equals(number)) {
                        values = var.getValue();
                    }
                }
                // Example: members [A1, V1] with dimension variables {"V1!Var"=[B1, B2]} give [A1,
                // B1, B2]; a number that is not a variable stays as it is.
                replaced.addAll(values == null ? Set.of(number) : values);
            }
            entry.setValue(replaced);
        }
    }

    /** 规则每次都从库中读取，没有缓存；体系的规则变量改动后无需清除 */
    public void deleteRuleFromCacheByModel(Long modelId) {
    }
}
