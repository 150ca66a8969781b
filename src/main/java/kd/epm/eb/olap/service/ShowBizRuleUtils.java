/*
 * Builds what a report shows for a cell's business rule. getReportShowBizRuleBo finds the business
 * model of the cell through its account member's data set, checks each cached enabled rule with
 * leafBoolean and hasRelationBoolean, and expands the first match with createReportShowBizRuleBo.
 * The expansion reads the value of each formula member from the cube through OlapCommService, one
 * query per member, and numbers member keys the same way ExpressionBridgeReflector.parseText does.
 * getCellPojoList builds all cells of a member selection and reads each value in the same
 * one-by-one way.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;

/**
 * 规则展示工具：单元格与规则的匹配，以及按单元格展开规则公式中的成员和取值。
 */
public class ShowBizRuleUtils {

    /**
     * Captures the text inside each '[' and ']' pair; the first match in a formula is taken as the
     * left member.
     */
    private static final Pattern MEMBER_REF = Pattern.compile("\\[([^\\]]*)\\]");

    private ShowBizRuleUtils() {
    }

    /**
     * 单元格的成员是否全为明细（取不到的成员按明细）。
     */
    public static boolean leafBoolean(Map<String, String> cell, IModelCacheHelper modelCache, Long busModelId) {
        // Any one non-leaf member makes the cell non-leaf; an empty cell, or one whose members
        // cannot be found, counts as leaf.
        for (Map.Entry<String, String> entry : cell.entrySet()) {
            Member member = modelCache.getMemberByAnyView(busModelId, entry.getKey(), entry.getValue());
            if (member != null && !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 单元格是否含虚拟成员（视图中的分析成员）。
     */
    public static boolean containVirtualMemberBoolean(Map<String, String> cell, IModelCacheHelper modelCache) {
        for (Map.Entry<String, String> entry : cell.entrySet()) {
            // Looked up without a business model, unlike leafBoolean.
            Member member = modelCache.getMemberByAnyView(entry.getKey(), entry.getValue());
            if (member != null && member.isAnalyzeMember()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 单元格是否落在规则左边的成员范围内：规则列出的每个维度，单元格的成员都在其中；
     * 执行范围为 LEAF 时单元格须全为明细，NOTLEAF 时须含非明细。
     */
    public static boolean hasRelationBoolean(Map<String, String> cell, Map<String, Set<String>> leftMembers,
                                             boolean cellIsLeaf, LeafFeature leafFeature) {
        // A rule with no left members matches no cell.
        if (leftMembers == null || leftMembers.isEmpty()) {
            return false;
        }
        // A null or ALL feature applies no leaf filter.
        if ((leafFeature == LeafFeature.LEAF && !cellIsLeaf) || (leafFeature == LeafFeature.NOTLEAF && cellIsLeaf)) {
            return false;
        }
        // Each left dimension must be in the cell with a listed member, while cell dimensions the
        // rule does not list are ignored; with left Account {A1,A2} the cell {Account:A1,
        // Entity:E1} matches and {Entity:E1} does not.
        for (Map.Entry<String, Set<String>> entry : leftMembers.entrySet()) {
            String memNum = cell.get(entry.getKey());
            if (memNum == null || !entry.getValue().contains(memNum)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按单元格展开规则：左边成员为单元格本身，右边每个成员引用以单元格补齐未写出的维度；各成员的值从多维库取。
     */
    public static ReportShowBizRuleBo createReportShowBizRuleBo(Long modelId, Long templateId, Map<String, String> memInfo,
                                                                RuleDto ruleDto, Object analysisContext) {
        if (ruleDto == null || ruleDto.getFormula() == null) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        ReportShowBizRuleBo bo = new ReportShowBizRuleBo();
        bo.setId(ruleDto.getId());
        bo.setModelId(modelId);
        bo.setTemplateId(templateId);
        bo.setNumber(ruleDto.getNumber());
        bo.setName(ruleDto.getName());
        bo.setFormulaString(ruleDto.getFormula());
        bo.setAnalysisContext(analysisContext);
        // The left side is the cell itself, one member per dimension, whatever the left reference
        // in the formula names.
        Map<String, Set<String>> leftMemberCollect = new LinkedHashMap<>(memInfo.size());
        memInfo.forEach((dim, mem) -> leftMemberCollect.put(dim, new LinkedHashSet<>(java.util.Collections.singleton(mem))));
        bo.setLeftMemberCollect(leftMemberCollect);
        List<ReportShowBizRuleMemberBo> rightMembers = new ArrayList<>(8);
        Matcher matcher = MEMBER_REF.matcher(ruleDto.getFormula());
        // Only the first match is the left member; every later match is a right member, including
        // references inside function calls.
        boolean left = true;
        while (matcher.find()) {
            String key = matcher.group(1).trim();
            // Each reference starts from the full cell, so dimensions it does not name keep the
            // cell's members.
            Map<String, String> cell = new LinkedHashMap<>(memInfo);
            List<String> names = new ArrayList<>(2);
            if (!left) {
                for (String part : key.split(",")) {
                    int dot = part.indexOf('.');
                    // Parts without a dot, or with the dot first, neither change the cell nor add
                    // a name.
                    if (dot > 0) {
                        String dimNum = part.substring(0, dot).trim();
                        String memNum = part.substring(dot + 1).trim();
                        cell.put(dimNum, memNum);
                        Member member = modelCache.getMemberByAnyView(dimNum, memNum);
                        // The member's name is shown when found, else its number; several parts
                        // are joined later with '.'.
                        names.add(member != null ? member.getName() : memNum);
                    }
                }
            }
            ReportShowBizRuleMemberBo memberBo = new ReportShowBizRuleMemberBo();
            // The left member gets index 0 and the k-th right member index k, matching the counter
            // in ExpressionBridgeReflector.parseText; for cell {Account:A1, Entity:E1} and
            // "[Account.A1] = [Account.A2]*2" the right member gets index 1 and the cell
            // {Account:A2, Entity:E1}.
            memberBo.setMemberKey(ExpressionBridgeReflector.MEMBER_KEY_PREFIX + (rightMembers.size() + (left ? 0 : 1)));
            memberBo.setDimNumberToMemberNumber(cell);
            Map<String, Set<String>> dimToMem = new LinkedHashMap<>(cell.size());
            cell.forEach((dim, mem) -> dimToMem.put(dim, new LinkedHashSet<>(java.util.Collections.singleton(mem))));
            memberBo.setDimToMemMap(dimToMem);
            // The data set comes from the account member of the expanded cell, so a right member
            // on another account can read from another data set.
            Long datasetId = datasetOf(cell, modelCache);
            memberBo.setDataSetId(datasetId);
            // A null data set gives a null value without a query.
            memberBo.setValue(queryValue(modelId, datasetId, cell));
            if (left) {
                Member account = modelCache.getMemberByAnyView(SysDimensionEnum.Account.getNumber(),
                        cell.get(SysDimensionEnum.Account.getNumber()));
                // The left member is named after the cell's account, not after the reference text.
                memberBo.setName(account != null ? account.getName() : null);
                bo.setLeftMember(memberBo);
                bo.setLeftDataSetId(datasetId);
                left = false;
            } else {
                memberBo.setName(String.join(".", names));
                rightMembers.add(memberBo);
            }
        }
        bo.setRightMembers(rightMembers);
        // Function lists and value maps are left empty, so function panels render without values.
        bo.setFunction(new ArrayList<>(0));
        bo.setFuncValueMap(new HashMap<>(0));
        bo.setShowInPageFuncValueMap(new HashMap<>(0));
        return bo;
    }

    /**
     * 非明细成员下的全部明细，排除汇总方式为跳过的成员（带权重维度用）。
     */
    public static void getLeafExcludeSkipAggType(Set<String> leafMembers, Member member, String number) {
        // Adds into the caller's set without clearing it, so several calls collect into one set.
        for (Member child : member.getAllMembers()) {
            // Leaves whose "aggoprt" property equals SKIP_AGG are left out; a missing property
            // keeps the leaf.
            if (child.isLeaf() && !SKIP_AGG.equals(child.getProperties().get("aggoprt"))) {
                leafMembers.add(child.getNumber());
            }
        }
    }

    /**
     * 非明细成员下的全部明细。
     */
    public static void addLeafMember(Set<String> leafMembers, Member member) {
        // Adds every leaf among the member's descendants to the caller's set, keeping what it
        // already holds.
        for (Member child : member.getAllMembers()) {
            if (child.isLeaf()) {
                leafMembers.add(child.getNumber());
            }
        }
    }

    /** 汇总方式：跳过（不参与上级汇总）。 */
    private static final String SKIP_AGG = "0";

    /** 单元格所在数据集：科目成员所属的数据集。 */
    private static Long datasetOf(Map<String, String> cell, IModelCacheHelper modelCache) {
        // Gives null when the cell has no account dimension or its account member cannot be found.
        String account = cell.get(SysDimensionEnum.Account.getNumber());
        Member member = account != null ? modelCache.getMemberByAnyView(SysDimensionEnum.Account.getNumber(), account) : null;
        return member != null ? member.getDatasetId() : null;
    }

    private static Object queryValue(Long modelId, Long datasetId, Map<String, String> cell) {
        if (datasetId == null) {
            return null;
        }
        // Each dimension gets one member, so the query yields at most one cell, and its value is
        // returned.
        Map<String, Set<String>> memberInfo = new HashMap<>(cell.size());
        cell.forEach((dim, mem) -> memberInfo.put(dim, java.util.Collections.singleton(mem)));
        List<BGCell> cells = OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, null, memberInfo, null));
        return cells.isEmpty() ? null : cells.get(0).getValue();
    }

    /**
     * 算出单元格的规则：单元格所在业务模型中、左边成员覆盖该单元格的第一条启用规则，展开后返回；没有时为 null。
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> cell, Long modelId, AnalysisContext analysisContext) {
        // A cell without a data set gets a null business model, and the leaf check then looks
        // members up without one.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long datasetId = datasetOf(cell, modelCache);
        Long busModelId = datasetId == null ? null : modelCache.getBusModelByDataSet(datasetId);
        boolean cellIsLeaf = leafBoolean(cell, modelCache, busModelId);
        // Rules are tried in cache order and the first match wins, so reordering rules changes
        // which one is shown.
        for (RuleDto rule : RuleCacheService.getInstance().listRuleFromLocalCache(busModelId).getRuleDtoList()) {
            if (hasRelationBoolean(cell, rule.getLeftMembers(), cellIsLeaf, rule.getLeafFeature())) {
                // No template is passed, so the shown rule carries a null template id.
                return createReportShowBizRuleBo(modelId, null, cell, rule, analysisContext);
            }
        }
        return null;
    }

    /**
     * 取数条件中各维成员组合出的单元格及其在多维库中的值。
     */
    public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
        List<Map<String, String>> cells = new ArrayList<>(16);
        // One empty cell to start, so each dimension multiplies the list by its member count and
        // an empty member set leaves no cells.
        cells.add(new LinkedHashMap<>(8));
        Map<String, Set<String>> memberSetMap = olapPojo.getDimensionAndMemberNumberSetMap();
        if (memberSetMap == null) {
            // 单个成员的单元格：要明细时，非明细成员换成其下的明细成员
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(olapPojo.getModelIdLong());
            memberSetMap = new LinkedHashMap<>(16);
            for (Map.Entry<String, String> entry : olapPojo.getDimensionAndMemberNumberMap().entrySet()) {
                Member member = modelCache.getMemberByAnyView(entry.getKey(), entry.getValue());
                Set<String> members = new LinkedHashSet<>(4);
                // Only an explicit TRUE expands non-leaf members; a member missing from the cache
                // is kept as given.
                if (Boolean.TRUE.equals(olapPojo.getLeafMemberBoolean()) && member != null && !member.isLeaf()) {
                    addLeafMember(members, member);
                } else {
                    members.add(entry.getValue());
                }
                memberSetMap.put(entry.getKey(), members);
            }
        }
        // Builds the Cartesian product in map order; {Account:{A1,A2}, Entity:{E1}} gives {A1,E1}
        // and {A2,E1}.
        for (Map.Entry<String, Set<String>> entry : memberSetMap.entrySet()) {
            List<Map<String, String>> next = new ArrayList<>(cells.size() * entry.getValue().size());
            for (Map<String, String> cell : cells) {
                for (String member : entry.getValue()) {
                    Map<String, String> copy = new LinkedHashMap<>(cell);
                    copy.put(entry.getKey(), member);
                    next.add(copy);
                }
            }
            cells = next;
        }
        List<CellPojo> cellPojoList = new ArrayList<>(cells.size());
        for (Map<String, String> cell : cells) {
            // Each cell is a separate cube query against the selection's data set, so large
            // selections cost one query per cell.
            Object value = queryValue(olapPojo.getModelIdLong(), olapPojo.getDataSetId(), cell);
            // A missing value stays null instead of turning into the text "null".
            cellPojoList.add(new CellPojo().setDimensionAndMemberStringMap(cell).setValueString(value == null ? null : String.valueOf(value)));
        }
        return cellPojoList;
    }
}
