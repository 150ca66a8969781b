/*
 * Propagates changed cells through the calculation rules of one dataset. Rules are loaded once
 * from the local cache of the business model. Each round runs every rule of this dataset that is
 * olap-calculated and whose right side reads one of the current changed cells. It recalculates
 * that rule over the range built by fedRange, and the cells returned by calcAndSave become the
 * changed cells of the next round.
 */
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 规则链路计算：变动单元格被同一数据集中启用规则的右式引用时，重算这些规则在变动单元格处的结果，
 * 结果的变动再推下去，直到没有变动（最多规则数轮）。
 */
public class RuleExecutionService {

    private static final Pattern MEMBER_REF = Pattern.compile("\\[([^\\]]*)\\]");
    private static final RuleExecutionService INSTANCE = new RuleExecutionService();

    public static RuleExecutionService getInstance() {
        return INSTANCE;
    }

    public void executeRuleChain(Long bizModelId, Long dataSetId, Long modelId, List<BGCell> changeCells, String executeType) {
        // An explicit bizModelId wins; otherwise the business model is looked up from the dataset.
        Long busModelId = bizModelId != null ? bizModelId : DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(dataSetId);
        List<RuleDto> rules = RuleCacheService.getInstance().listRuleFromLocalCache(busModelId).getRuleDtoList();
        List<BGCell> changes = changeCells;
        // The loop stops when a round yields no new changed cells. It also stops after as many
        // rounds as there are rules, which bounds the work even if rules keep feeding each other.
        for (int round = 0; round < rules.size() && !changes.isEmpty(); round++) {
            List<BGCell> next = new ArrayList<>(16);
            for (RuleDto rule : rules) {
                // Rules of other datasets, or rules that the check does not classify as OlapCalc,
                // are skipped. dataSetId must not be null here.
                if (!dataSetId.equals(rule.getDataSetId())
                        || CheckRuleSimpleUtils.check(ModelCacheContext.getOrCreate(modelId), rule) != CheckResult.OlapCalc) {
                    continue;
                }
                // An empty range means no changed cell feeds this rule, so nothing is calculated
                // for it.
                Map<String, Set<String>> range = fedRange(rule, changes);
                if (!range.isEmpty()) {
                    next.addAll(OlapCommService.getInstance().calcAndSave(new AlgoCalcRequest(modelId, dataSetId, range, Collections.singletonList(rule))));
                }
            }
            changes = next;
        }
    }

    /** 规则算出的、取数用到变动单元格的单元格范围：变动单元格换上规则左式成员 */
    private static Map<String, Set<String>> fedRange(RuleDto rule, List<BGCell> changes) {
        String formula = rule.getFormulaString();
        List<Map<String, String>> refs = new ArrayList<>(4);
        // Only the text after the first '=' is scanned. If the formula has no '=', indexOf returns
        // -1 and the whole formula is scanned.
        Matcher matcher = MEMBER_REF.matcher(formula.substring(formula.indexOf('=') + 1));
        while (matcher.find()) {
            Map<String, String> ref = new LinkedHashMap<>(4);
            // Each comma-separated part inside brackets is split at its first dot into dimension
            // and member text. Parts with no dot are ignored.
            for (String part : matcher.group(1).split(",")) {
                int dot = part.indexOf('.');
                if (dot < 0) {
                    continue;
                }
                ref.put(part.substring(0, dot).trim(), part.substring(dot + 1).trim());
            }
            refs.add(ref);
        }
        Map<String, Set<String>> range = new LinkedHashMap<>(16);
        for (BGCell cell : changes) {
            // A cell is fed when, for some reference, its member is among that reference's
            // '|'-separated members on every dimension the reference names. For example,
            // [Account.A1|A2,Entity.E1] feeds a cell with Account=A2 and Entity=E1. If the cell
            // lacks a named dimension, that reference does not match. A reference with no
            // dimension parts matches every cell.
            boolean fed = refs.stream().anyMatch(ref -> ref.entrySet().stream().allMatch(e -> Arrays.asList(e.getValue().split("\\s*\\|\\s*")).contains(cell.getMemberMap().get(e.getKey()))));
            if (!fed) {
                continue;
            }
            // The range is the union of all fed cells' members per dimension.
            cell.getMemberMap().forEach((dim, member) -> range.computeIfAbsent(dim, k -> new LinkedHashSet<>(4)).add(member));
            // The dimensions on the rule's left side are then replaced by the left members, so the
            // range covers the cells the rule writes.
            rule.getLeftMembers().forEach((dim, members) -> range.put(dim, new LinkedHashSet<>(members)));
        }
        return range;
    }
}
