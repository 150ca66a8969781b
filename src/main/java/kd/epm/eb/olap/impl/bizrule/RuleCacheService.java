/*
 * Builds a rule context for a business model straight from the rule table on every call, which is
 * why clearCache does nothing. For each rule, parseLeftMembers reads the members on the left of
 * the formula, and addUseScope adds the dimensions that only the use scope names, expanding each
 * member by its range through the model cache. The rules then go to RuleGraphService, and the
 * successors of each graph node are stored as string ids in the context. RuleService reuses both
 * package-visible parsers.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.common.graph.MutableGraph;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 业务规则缓存：按业务模型取启用的规则（eb_bizruleset，status 为 1），按 seq 排序。
 * 规则等号左边的成员引用 [维度.成员,...] 与规则的适用范围给出规则覆盖的成员。
 */
public class RuleCacheService {

    private static final RuleCacheService INSTANCE = new RuleCacheService();

    /**
     * Matches only a leading bracket group followed by "=" and captures the text up to the first
     * closing bracket; for example, "  [Account.A1] = x" captures "Account.A1".
     */
    private static final Pattern LEFT_MEMBER = Pattern.compile("^\\s*\\[([^\\]]*)\\]\\s*=");

    private RuleCacheService() {
    }

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }

    /** 业务模型的规则每次从规则表读取，本地不留副本，规则修改后无须清除 */
    public void clearCache(Long bizModelId) {
    }

    public RuleCacheContext listRuleFromLocalCache(Long bizModelId) {
        List<RuleDto> rules = new ArrayList<>(16);
        // With no business model, the result is an empty context, with no query and no graph.
        if (bizModelId == null) {
            return new RuleCacheContext(rules);
        }
        // Status is compared with the string "1", the same value RuleService treats as enabled.
        QFilter filter = new QFilter("bizctrlrange", "=", bizModelId).and("status", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("eb_bizruleset",
                "id,number,name,formula,executerange,dataset,usescope,model", filter.toArray(), "seq")) {
            RuleDto dto = new RuleDto();
            dto.setId(row.getLong("id"));
            dto.setNumber(row.getString("number"));
            dto.setName(row.getString("name"));
            dto.setFormula(row.getString("formula"));
            dto.setLeafFeature(LeafFeature.of(row.getString("executerange")));
            dto.setLeftMembers(parseLeftMembers(dto.getFormula()));
            // This changes the map already set on the dto, so the dto also holds the use-scope
            // dimensions.
            addUseScope(dto.getLeftMembers(), row.getString("usescope"), row.getLong("model"));
            dto.setDataSetId(row.getLong("dataset"));
            // Always true here because the filter keeps only enabled rules.
            dto.setStatus(Boolean.TRUE);
            rules.add(dto);
        }
        RuleCacheContext context = new RuleCacheContext(rules);
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(rules);
        for (GraphNode node : graph.nodes()) {
            // Only nodes with successors get an entry, so a missing key means no rule follows that
            // one.
            if (!graph.successors(node).isEmpty()) {
                context.getOffSuccessorMap().put(String.valueOf(node.getNodeId()),
                        graph.successors(node).stream().map(n -> String.valueOf(n.getNodeId())).collect(Collectors.toSet()));
            }
        }
        return context;
    }

    /**
     * 规则的适用范围（usescope）补上左边未写出的维度：各成员按其范围展开，体系中没有的成员照写。
     */
    static void addUseScope(Map<String, Set<String>> left, String useScope, Long modelId) {
        for (FormulaCondition condition : RuleManageJsonUtil.getConditions2(useScope)) {
            String dimNumber = condition.getDimensionNumber();
            // Dimensions already on the left keep the formula's members, and the use scope never
            // overrides them; conditions without members are skipped.
            if (left.containsKey(dimNumber) || condition.getMemberList() == null || condition.getMemberList().isEmpty()) {
                continue;
            }
            Set<String> members = new LinkedHashSet<>(8);
            for (MemberCondition member : condition.getMemberList()) {
                // A missing scope means the member alone; otherwise the scope string must parse as
                // an int, or NumberFormatException stops the whole load.
                int range = member.getScope() == null ? RangeEnum.ONLY.getIndex() : Integer.parseInt(member.getScope());
                List<Member> found = ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, null, member.getNumber(), range);
                // Members the model cache does not know are kept by number, so the rule still
                // covers them.
                if (found.isEmpty()) {
                    members.add(member.getNumber());
                }
                found.forEach(item -> members.add(item.getNumber()));
            }
            // Example: left {Account=[A1]} and a use scope of Entity E1 with range ONLY give left
            // {Account=[A1], Entity=[E1]}.
            left.put(dimNumber, members);
        }
    }

    /**
     * [Account.A1|A2,Metric.Money] = ... 给出 {Account=[A1, A2], Metric=[Money]}；一维多个成员以 | 分隔。
     */
    static Map<String, Set<String>> parseLeftMembers(String formula) {
        Map<String, Set<String>> left = new LinkedHashMap<>(8);
        // A null formula is matched as empty text, which gives an empty map.
        Matcher matcher = LEFT_MEMBER.matcher(formula == null ? "" : formula);
        if (!matcher.find()) {
            return left;
        }
        // Parts are split on commas before dots, so a member number cannot contain a comma.
        for (String part : matcher.group(1).split(",")) {
            int dot = part.indexOf('.');
            // dot > 0 drops parts without a dimension, such as ".A1" or "A1".
            if (dot > 0) {
                Set<String> members = new LinkedHashSet<>(4);
                for (String member : part.substring(dot + 1).split("\\|")) {
                    members.add(member.trim());
                }
                // If a dimension is written twice, only the members of its last part are kept.
                left.put(part.substring(0, dot).trim(), members);
            }
        }
        return left;
    }
}
