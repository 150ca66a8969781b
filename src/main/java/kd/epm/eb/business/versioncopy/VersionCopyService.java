/*
 * Holds static steps used to run a version copy. Members are grouped per dimension number and kept
 * in maps keyed by condition type (NORMAL, SRC, TAR). The helpers shape these maps: metrics are
 * split by aggregation, members are reduced to leaves, and source filters are built. copyData then
 * sends one compute command per page to the OLAP connection. Around a run, checkDimemsionLock
 * tests the target scope against the business model's data lock, and buildExecuteLog fills the run
 * record.
 */
package kd.epm.eb.business.versioncopy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.CopyConstent;

/**
 * 版本复制：把普通条件范围内、差异维度源成员上的数据复制到目标成员上。
 * 每个差异维度取第一个源成员与第一个目标成员；成员映射为"维度编码@成员编码"。
 */
public class VersionCopyService {

    private static final Log log = LogFactory.getLog(VersionCopyService.class);
    /**
     * Map keys returned by buildMetricMap: NO_AGG for metrics not in the aggregated set, HAS_AGG
     * for those in it.
     */
    private static final String NO_AGG = "noAgg";
    private static final String HAS_AGG = "hasAgg";

    private VersionCopyService() {
    }

    /**
     * Keeps the members' iteration order by collecting numbers into a LinkedHashSet.
     */
    private static Set<String> numbers(Set<Member> members) {
        return members.stream().map(BaseCache::getNumber).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** 复制范围中的度量按是否汇总分组（noAgg、hasAgg）；范围不含度量维度时为空 */
    public static Map<String, Set<Member>> buildMetricMap(IModelCacheHelper modelCache, Set<String> metricNumbersHasAgg,
                                                          Map<String, Set<Member>> memberMap) {
        // A group key is added only when at least one metric falls into it, so the result may hold
        // one key, two, or none. The keys keep first-seen order.
        Map<String, Set<Member>> metricMap = new LinkedHashMap<>(2);
        Set<Member> metrics = memberMap.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isEmpty(metrics)) {
            return metricMap;
        }
        for (Member metric : metrics) {
            metricMap.computeIfAbsent(metricNumbersHasAgg.contains(metric.getNumber()) ? HAS_AGG : NO_AGG,
                    k -> new LinkedHashSet<>(16)).add(metric);
        }
        return metricMap;
    }

    /** 目标条件中有非明细成员 */
    public static boolean hasNonLeafTarMember(Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap) {
        Map<String, Set<Member>> tar = allMap.get(CopyConditionTypeEnum.TAR);
        // A missing TAR map counts as no non-leaf member.
        return tar != null && tar.values().stream().flatMap(Set::stream).anyMatch(m -> !m.isLeaf());
    }

    /** 只留明细成员；某维度没有明细成员时为 null */
    public static Map<String, Set<Member>> filterLeafMembers(Map<String, Set<Member>> memberMap) {
        // An empty input map gives an empty map, not null. The leaf sets are plain HashSets, so
        // member order is not kept.
        Map<String, Set<Member>> leafMap = new HashMap<>(memberMap.size());
        for (Map.Entry<String, Set<Member>> entry : memberMap.entrySet()) {
            Set<Member> leaves = entry.getValue().stream().filter(Member::isLeaf).collect(Collectors.toSet());
            if (leaves.isEmpty()) {
                // Stops at the first dimension with no leaf members, so the caller must treat null
                // as nothing to copy.
                return null;
            }
            leafMap.put(entry.getKey(), leaves);
        }
        return leafMap;
    }

    /** 源数据的范围：普通条件成员，度量限于 metricList（给出时），差异维度取源成员 */
    public static void buildFilterMap(Map<String, Set<Member>> memberMap, Set<Member> metricList,
                                      Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, Map<String, Set<String>> filterMap) {
        memberMap.forEach((dim, members) -> filterMap.put(dim, numbers(members)));
        if (metricList != null) {
            filterMap.put(SysDimensionEnum.Metric.getNumber(), numbers(metricList));
        }
        Map<String, Set<Member>> src = allMap.get(CopyConditionTypeEnum.SRC);
        if (src != null) {
            src.forEach((dim, members) -> filterMap.put(dim, numbers(members)));
        }
    }

    /**
     * 复制一页数据：分页维度限于 pageMembers，其余按普通条件过滤，差异维度在表达式中由源成员映射到目标成员。返回执行过的命令。
     */
    public static ComputingCommandInfo copyData(VersionCopySchemeExecuteEntity entity, String pageDim, List<String> pageMembers,
                                                Map<String, Set<Member>> memberMap, Set<Member> metricList,
                                                Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap,
                                                OlapConnection connection, boolean openLog) {
        // Missing SRC or TAR maps become empty maps, so a copy with no diff dimensions still
        // builds a command with empty left and right expressions.
        Map<String, Set<Member>> src = allMap.getOrDefault(CopyConditionTypeEnum.SRC, new HashMap<>(0));
        Map<String, Set<Member>> tar = allMap.getOrDefault(CopyConditionTypeEnum.TAR, new HashMap<>(0));
        ComputingCommandInfo computing = new ComputingCommandInfo();
        // Dimensions that appear in source or target are left out of the filters, because the
        // expression below maps them.
        memberMap.forEach((dim, members) -> {
            if (!src.containsKey(dim) && !tar.containsKey(dim)) {
                computing.addFilter(dim, numbers(members).toArray(new String[0]));
            }
        });
        if (metricList != null) {
            computing.addFilter(SysDimensionEnum.Metric.getNumber(), numbers(metricList).toArray(new String[0]));
        }
        // The page dimension is filtered to this page's members unless it is itself a diff
        // dimension.
        if (!src.containsKey(pageDim) && !tar.containsKey(pageDim)) {
            computing.addFilter(pageDim, pageMembers.toArray(new String[0]));
        }
        // Left and right are filled in the same loop and keyed by the same dimension, so position
        // i in each refers to the same dimension.
        List<String> left = new ArrayList<>(tar.size());
        List<String> right = new ArrayList<>(src.size());
        for (Map.Entry<String, Set<Member>> entry : tar.entrySet()) {
            Set<Member> srcMembers = src.get(entry.getKey());
            // A dimension with no target or no source members is skipped entirely. Only the first
            // member of each set is used.
            if (CollectionUtils.isEmpty(entry.getValue()) || CollectionUtils.isEmpty(srcMembers)) {
                continue;
            }
            left.add(entry.getKey() + '@' + entry.getValue().iterator().next().getNumber());
            right.add(entry.getKey() + '@' + srcMembers.iterator().next().getNumber());
        }
        FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
        // For example, with target {dimA: [a2], dimB: [b2]} and source {dimA: [a1], dimB: [b1]},
        // the left side is "dimA@a2,dimB@b2" and the expression is value('dimA@a1,dimB@b1'), with
        // dimensions in the target map's iteration order.
        expr.setExpressLeft(String.join(",", left));
        expr.setExpression("value('" + String.join(",", right) + "')");
        computing.getExpressionItems().add(expr);
        computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // The main dimension is the first target dimension, or the Version dimension when there is
        // no target.
        computing.setMainDimName(tar.isEmpty() ? SysDimensionEnum.Version.getNumber() : tar.keySet().iterator().next());
        if (openLog) {
            log.info("versioncopy-computing:" + computing);
        }
        // The command runs before it is returned, so the caller receives a description of work
        // already done.
        new OlapCommand(connection, computing).executeCompute();
        return computing;
    }

    /** 新的执行记录：体系、业务模型、执行人与时间；数据生效时还有所涉组织 */
    public static void buildExecuteLog(VersionCopySchemeExecuteEntity entity, DynamicObject record, Set<Member> memberList) {
        // Fills an existing record without saving it. Execution time is the current server time.
        record.set("model", entity.getModelId());
        record.set("businessmodel", entity.getBusinessModelId());
        record.set("executor", UserUtils.getUserId());
        record.set("executetime", new Date());
        // With a null list, entitys is left as it was. Otherwise member numbers are joined with
        // commas, e.g. members E1 and E2 give "E1,E2".
        if (memberList != null) {
            record.set("entitys", memberList.stream().map(BaseCache::getNumber).collect(Collectors.joining(",")));
        }
    }

    /** 复制的目标范围（普通条件，差异维度取目标成员）落在业务模型的数据锁定范围内 */
    public static boolean checkDimemsionLock(VersionCopySchemeExecuteEntity entity,
                                             Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem) {
        // No lock cache for this model and business model means no lock applies, so the method
        // returns false.
        IBgmdDataLockCache checker = BgmdDataLockService.getInstance().getDataLockCache(entity.getModelId(), entity.getBusinessModelId());
        if (checker == null) {
            return false;
        }
        // Each dataset is checked on its own, and the first dataset whose target scope is locked
        // returns true.
        for (Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap : datasetDimAndMem.values()) {
            Map<String, Set<String>> checkMap = new HashMap<>(CopyConstent.CHECK_LOCK_DIM.size());
            Map<String, Set<Member>> normal = allMap.getOrDefault(CopyConditionTypeEnum.NORMAL, new HashMap<>(0));
            Map<String, Set<Member>> tar = allMap.getOrDefault(CopyConditionTypeEnum.TAR, new HashMap<>(0));
            for (String dim : CopyConstent.CHECK_LOCK_DIM) {
                // For each checked dimension the target members win over normal ones. Dimensions
                // with no members are left out of checkMap.
                Set<Member> members = tar.containsKey(dim) ? tar.get(dim) : normal.get(dim);
                if (CollectionUtils.isNotEmpty(members)) {
                    checkMap.put(dim, numbers(members));
                }
            }
            if (checker.isDataLockScope(checkMap)) {
                return true;
            }
        }
        return false;
    }
}
