/*
 * Narrows the range a rule is calculated over, either by keeping only the organizations that hold
 * data in the right-side source cells or by intersecting the range with each template the rule is
 * used in. Ranges map dimension numbers to member number sets, and every method returns new maps
 * instead of changing the given range. getRuleDims and getSourceRows parse member references from
 * the formula text with the same bracket pattern used elsewhere.
 */
package kd.epm.eb.olap.impl.utils.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Triple;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.utils.PageUtil;

/**
 * 规则计算范围的优化：只算右式取数单元格上有数据的成员，或只算规则引用的模板范围
 */
public class RuleOptimizeUtil {

    /**
     * Captures the text between '[' and the next ']', such as "Account.A1,Entity.E1".
     */
    private static final Pattern MEMBER_REF = Pattern.compile("\\[([^\\]]*)\\]");

    private RuleOptimizeUtil() {
    }

    /** 组织维度只留右式取数单元格上有数据的组织；没有时结果中无组织维度 */
    public static Map<String, Set<String>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId, Map<String, Set<String>> range,
                                                            RuleDto ruleDto, int maxExecuteTime, Object option) {
        String entity = SysDimensionEnum.Entity.getNumber();
        // The range is returned as is when it has no organization dimension or when the formula
        // itself names that dimension.
        if (!range.containsKey(entity) || getRuleDims(ruleDto).contains(entity)) {
            return range;
        }
        Set<String> entities = new LinkedHashSet<>(16);
        // Only the organization column is read, so each source row holds one member; the set drops
        // duplicates in first-seen order.
        getSourceRows(ruleDto, range, Arrays.asList(entity)).forEach(row -> entities.add(row[0]));
        // Keeps only organizations already in the range; with range {E1,E2,E3} and data on E2 and
        // E4 the result is {E2}.
        entities.retainAll(range.get(entity));
        // A copy keeps the caller's map unchanged; sets of the other dimensions are still shared
        // with it.
        Map<String, Set<String>> optRange = new LinkedHashMap<>(range);
        if (entities.isEmpty()) {
            optRange.remove(entity);
        } else {
            optRange.put(entity, entities);
        }
        return optRange;
    }

    /** 规则引用的各模板范围（templateModelMap 中已读入的）与计算范围的交集，每个模板一组 */
    public static List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> getTemplateOptMap(Map<Long, Set<Long>> templateMap,
            RuleDto ruleDto, Map<String, Set<String>> range, Map<Long, Map<String, Set<String>>> templateModelMap, IModelCacheHelper modelCache) {
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> result = new ArrayList<>(4);
        // The template map is keyed by rule id; a rule with no entry yields an empty result.
        for (Long templateId : templateMap.getOrDefault(ruleDto.getId(), new LinkedHashSet<>(0))) {
            Map<String, Set<String>> templateRange = templateModelMap.get(templateId);
            // Templates not loaded into templateModelMap are skipped, as are templates whose
            // intersection empties any dimension.
            Map<String, Set<String>> intersection = templateRange == null ? null : intersect(range, templateRange);
            if (intersection != null) {
                // Each group carries an empty list in the middle and null on the right.
                result.add(Triple.of(intersection, new ArrayList<>(0), null));
            }
        }
        return result;
    }

    /** 同上，每组再带组织的成员关系 */
    public static List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> getTemplateRowRelation(Map<Long, Set<Long>> templateMap,
            RuleDto ruleDto, Map<String, Set<String>> range, Object option, Map<Long, Map<String, Set<String>>> templateModelMap,
            IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> result = new ArrayList<>(4);
        for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> triple : getTemplateOptMap(templateMap, ruleDto, range, templateModelMap, modelCache)) {
            // Only the range of each template group is passed on; the other two parts are replaced
            // by what the page utility returns.
            result.add(PageUtil.getOlapRelationPage(triple.getLeft(), ruleDto, modelCache, 0, bpMemberYearMap));
        }
        return result;
    }

    /**
     * Walks the dimensions of the range only: a dimension the template lacks is kept whole, and
     * one the template has is cut to the shared members. With range Account {A1,A2}, Entity {E1}
     * and template Account {A2,A3}, the result is Account {A2}, Entity {E1}; if Account had become
     * empty the method would return null.
     */
    private static Map<String, Set<String>> intersect(Map<String, Set<String>> range, Map<String, Set<String>> templateRange) {
        Map<String, Set<String>> intersection = new LinkedHashMap<>(range.size());
        for (Map.Entry<String, Set<String>> entry : range.entrySet()) {
            Set<String> members = new LinkedHashSet<>(entry.getValue());
            if (templateRange.containsKey(entry.getKey())) {
                members.retainAll(templateRange.get(entry.getKey()));
            }
            if (members.isEmpty()) {
                return null;
            }
            intersection.put(entry.getKey(), members);
        }
        return intersection;
    }

    /** 规则公式中写到的维度 */
    public static Set<String> getRuleDims(RuleDto ruleDto) {
        // Starts from the left-member dimensions, so a dimension fixed only on the left is counted
        // even when the formula text omits it.
        Set<String> dims = new LinkedHashSet<>(ruleDto.getLeftMembers().keySet());
        Matcher matcher = MEMBER_REF.matcher(ruleDto.getFormulaString());
        while (matcher.find()) {
            for (String part : matcher.group(1).split(",")) {
                // A part counts only when its dot is after the first character; the dimension is
                // the text before the first dot, so "[Account.A1,Entity.E1]" adds Account and
                // Entity.
                if (part.indexOf('.') > 0) {
                    dims.add(part.substring(0, part.indexOf('.')).trim());
                }
            }
        }
        return dims;
    }

    /** 右式每个成员引用取数的单元格中，有数据的所列维度成员组合（不重复） */
    public static List<String[]> getSourceRows(RuleDto ruleDto, Map<String, Set<String>> range, List<String> dims) {
        String formula = ruleDto.getFormulaString();
        // Only the text after the first '=' is scanned; with no '=' the index is -1 plus 1, which
        // is 0, and the whole formula is scanned.
        Matcher matcher = MEMBER_REF.matcher(formula.substring(formula.indexOf('=') + 1));
        String cube = AlgoCalcUtils.getCubeNumber(ruleDto.getDataSetId());
        Map<List<String>, String[]> rows = new LinkedHashMap<>(16);
        while (matcher.find()) {
            // Each reference starts again from the full range and fixes the dimensions it names to
            // a single member; for range Account {A1,A2}, Entity {E1,E2} the reference
            // "[Account.A3]" queries Account {A3}, Entity {E1,E2}.
            Map<String, Set<String>> scope = new LinkedHashMap<>(range);
            for (String part : matcher.group(1).split(",")) {
                int dot = part.indexOf('.');
                if (dot < 0) {
                    // Parts without a dot do not narrow the scope.
                    continue;
                }
                scope.put(part.substring(0, dot).trim(), new LinkedHashSet<>(Arrays.asList(part.substring(dot + 1).trim())));
            }
            for (String[] row : BgmdShrekDao.getInstance().distinctIncludeDynamic(null, cube, dims, scope)) {
                // Rows are keyed by their content as a list, so equal rows from different
                // references are kept once in first-seen order.
                rows.put(Arrays.asList(row), row);
            }
        }
        return new ArrayList<>(rows.values());
    }
}
