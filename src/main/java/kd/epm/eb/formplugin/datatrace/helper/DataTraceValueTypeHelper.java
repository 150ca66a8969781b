package kd.epm.eb.formplugin.datatrace.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.ShowBizRuleUtils;

/**
 * 值类型判断 Helper
 * <p>
 * 负责值类型判断逻辑（规则/聚合/录入），规则判断依赖 ShowBizRuleUtils。
 */
public class DataTraceValueTypeHelper {

    /**
     * Resolved once when the class loads.
     */
    private static final String METRIC_DIM_NUM = SysDimensionEnum.Metric.getNumber();

    private DataTraceValueTypeHelper() {
    }

    // ───────────────────────── 值类型判断（完整版，一站式判断） ─────────────────────────

    /**
     * 判断值类型图标，内部自行加载规制列表
     * <p>
     * 判断优先级：
     * 1. 存在规制关系 → FUNC
     * 2. 度量有 Agg 属性且存在非叶子成员 → AGG
     * 3. 其他 → INPUT
     * <p>
     * 适用场景：单个行的值类型判断。
     */
    public static DataTraceValueType resolveValueType(long modelId, long datasetId,
                                               Map<String, Long> viewMap,
                                               Map<String, String> cell,
                                               IModelCacheHelper modelCache) {
        // 1. 规制判断（内部自行加载规制列表）
        List<RuleDto> ruleDtoList = loadRuleDtoList(datasetId, modelCache);
        // Loads the rule list on every call. For loops, use the overload that takes a preloaded
        // list.
        return resolveValueType(modelId, datasetId, viewMap, cell, modelCache, ruleDtoList);
    }

    /**
     * 加载模型规制列表
     *
     * @param datasetId  数据集ID
     * @param modelCache 模型缓存
     * @return 规制DTO列表，找不到数据集对应的业务模型时返回 null
     */
    public static List<RuleDto> loadRuleDtoList(long datasetId, IModelCacheHelper modelCache) {
        // No business model for the dataset gives null. Every caller treats a null list as having
        // no rules.
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        if (busModelId == null) {
            return null;
        }
        return RuleCacheService.getInstance()
                .listRuleFromLocalCache(busModelId)
                .getRuleDtoList();
    }

    /**
     * 判断值类型图标（使用预加载的规制列表）
     * <p>
     * 判断优先级：
     * 1. 存在规制关系 → FUNC
     * 2. 度量有 Agg 属性且存在非叶子成员 → AGG
     * 3. 其他 → INPUT
     *
     * @param modelId     模型ID
     * @param datasetId   数据集ID
     * @param viewMap     维度视图映射
     * @param cell        维度编码 Map（dimNum → memberNum）
     * @param modelCache  模型缓存
     * @param ruleDtoList 预加载的规制列表（可为 null）
     * @return 值类型
     */
    public static DataTraceValueType resolveValueType(long modelId, long datasetId,
                                               Map<String, Long> viewMap,
                                               Map<String, String> cell,
                                               IModelCacheHelper modelCache,
                                               List<RuleDto> ruleDtoList) {
        // 1. 判断是否存在规制关系（复用预加载的 ruleDtoList，避免循环内重复查询）
        if (checkHasRuleByRuleDtoList(cell, datasetId, modelCache, ruleDtoList)) {
            return DataTraceValueType.FUNC;
        }

        // 2. 判断非叶子成员和 Agg 属性
        if (cell != null) {
            // AGG needs a metric member in the cell that exists in the cache and has Agg. Without
            // it, the result is INPUT.
            String metricMemNum = cell.get(METRIC_DIM_NUM);
            if (metricMemNum != null) {
                Long metricViewId = viewMap != null
                        ? viewMap.get(METRIC_DIM_NUM)
                        : null;
                Member metricMember = modelCache.getMember(
                        METRIC_DIM_NUM, metricViewId, metricMemNum);
                if (metricMember != null && metricMember.hasAgg()) {
                    // 非叶子成员存在确认
                    for (Map.Entry<String, String> entry : cell.entrySet()) {
                        String dimNum = entry.getKey();
                        if (METRIC_DIM_NUM.equals(dimNum)) {
                            continue;
                        }
                        String memNum = entry.getValue();
                        if (memNum == null) {
                            continue;
                        }
                        Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
                        Member member = modelCache.getMember(dimNum, viewId, memNum);
                        if (member != null && !member.isLeaf()) {
                            // 存在非叶子成员 → AGG
                            return DataTraceValueType.AGG;
                        }
                    }
                }
            }
        }

        // 3. 其他 → INPUT
        return DataTraceValueType.INPUT;
    }

    // ───────────────────────── 规制关系判断 ─────────────────────────

    /**
     * 判断单元格是否存在规制关系（供图标展示使用）
     * <p>
     * 内部自行加载规制列表，
     * 循环场景请使用 {@link #checkHasRuleForChip(Map, long, IModelCacheHelper, List)} 避免重复加载。
     *
     * @param cell       单元格维度编码 Map（dimNum → memberNum）
     * @param modelId    模型ID
     * @param datasetId  数据集ID
     * @param modelCache 模型缓存
     * @return true=有规制关系
     */
    public static boolean checkHasRuleForChip(Map<String, String> cell,
                                              long modelId,
                                              long datasetId,
                                              IModelCacheHelper modelCache) {
        // modelId is not used by this overload.
        List<RuleDto> ruleDtoList = loadRuleDtoList(datasetId, modelCache);
        return checkHasRuleByRuleDtoList(cell, datasetId, modelCache, ruleDtoList);
    }

    /**
     * 判断单元格是否存在规制关系（循环场景优化版）
     * <p>
     * 直接复用预加载的 ruleDtoList，
     * 避免每行重复调用 {@link #loadRuleDtoList(long, IModelCacheHelper)}。
     *
     * @param cell         单元格维度编码 Map（dimNum → memberNum）
     * @param datasetId    数据集ID
     * @param modelCache   模型缓存
     * @param ruleDtoList  预加载的规制列表（可为 null）
     * @return true=有规制关系
     */
    public static boolean checkHasRuleForChip(Map<String, String> cell,
                                              long datasetId,
                                              IModelCacheHelper modelCache,
                                              List<RuleDto> ruleDtoList) {
        return checkHasRuleByRuleDtoList(cell, datasetId, modelCache, ruleDtoList);
    }

    /**
     * 值类型判断（跳过规制检测），专供高频循环场景使用
     * <p>
     * 仅判断：度量有 Agg 属性且存在非叶子成员 → AGG，其他 → INPUT。
     *
     * @param modelId    模型ID（未使用）
     * @param datasetId  数据集ID（未使用）
     * @param viewMap    维度视图映射
     * @param cell       维度编码 Map（dimNum → memberNum）
     * @param modelCache 模型缓存
     * @return 值类型
     */
    public static DataTraceValueType resolveValueTypeWithoutRuleCheck(long modelId, long datasetId,
                                                               Map<String, Long> viewMap,
                                                               Map<String, String> cell,
                                                               IModelCacheHelper modelCache) {
        // 判断是否存在非叶子成员 → AGG
        if (cell != null) {
            String metricMemNum = cell.get(METRIC_DIM_NUM);
            if (metricMemNum != null) {
                Long metricViewId = viewMap != null
                        ? viewMap.get(METRIC_DIM_NUM)
                        : null;
                Member metricMember = modelCache.getMember(
                        METRIC_DIM_NUM, metricViewId, metricMemNum);
                if (metricMember != null && metricMember.hasAgg()) {
                    for (Map.Entry<String, String> entry : cell.entrySet()) {
                        String dimNum = entry.getKey();
                        if (METRIC_DIM_NUM.equals(dimNum)) {
                            continue;
                        }
                        String memNum = entry.getValue();
                        if (memNum == null) {
                            continue;
                        }
                        Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
                        Member member = modelCache.getMember(dimNum, viewId, memNum);
                        if (member != null && !member.isLeaf()) {
                            return DataTraceValueType.AGG;
                        }
                    }
                }
            }
        }
        // 其他 → INPUT（不做规制检测）
        return DataTraceValueType.INPUT;
    }

    /**
     * 基于规制列表判断单元格是否存在规制关系
     * <p>
     * 命中首个有关联的规制即返回；若单元格包含虚拟成员且该规制为叶子特性，则视为无规制关系。
     *
     * @param cell         单元格维度编码 Map（dimNum → memberNum）
     * @param datasetId    数据集ID
     * @param modelCache   模型缓存
     * @param ruleDtoList  预加载的规制列表（为 null 或空时返回 false）
     * @return true=存在规制关系，false=不存在规制关系
     */
    private static boolean checkHasRuleByRuleDtoList(Map<String, String> cell,
                                                     long datasetId,
                                                     IModelCacheHelper modelCache,
                                                     List<RuleDto> ruleDtoList) {
        // An empty cell, a null or empty rule list, or no business model all return false.
        if (cell == null || cell.isEmpty()) {
            return false;
        }
        if (ruleDtoList == null || ruleDtoList.isEmpty()) {
            return false;
        }
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        if (busModelId == null) {
            return false;
        }

        // Both flags depend only on the cell, so they are computed once before the loop.
        boolean cellIsLeaf = ShowBizRuleUtils.leafBoolean(cell, modelCache, busModelId);
        boolean containsVirtualMember = ShowBizRuleUtils.containVirtualMemberBoolean(cell, modelCache);

        for (RuleDto ruleDto : ruleDtoList) {
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            // The first related rule decides the result. If it is a LEAF-feature rule and the cell
            // has a virtual member, the method returns false without checking later rules.
            if (ShowBizRuleUtils.hasRelationBoolean(cell, leftMembers, cellIsLeaf, ruleDto.getLeafFeature())) {
                if (containsVirtualMember && ruleDto.getLeafFeature() == LeafFeature.LEAF) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
