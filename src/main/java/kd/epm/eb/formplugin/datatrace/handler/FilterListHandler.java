/*
 * Builds one page of the data-trace detail list: the column definitions, the rows behind the
 * traced cell, and that cell's total. doHandle reads the base info and current state beans from
 * the event scope and then picks one of two paths. A non-empty reference-function member scope
 * uses the private builders in this class; otherwise DataTraceListHelper builds the columns and
 * member sets. The member sets are checked, queried into rows, sorted and cut to the requested
 * page. When a check fails, buildEmptyResp returns the same metadata with no rows.
 */
package kd.epm.eb.formplugin.datatrace.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.framework.bizevt.AbstractBizEvtHandler;
import kd.epm.eb.common.framework.bizevt.BizEvtContext;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.datatrace.dto.request.FilterListReq;
import kd.epm.eb.formplugin.datatrace.dto.response.ExpandAllResp;
import kd.epm.eb.formplugin.datatrace.dto.shared.ColumnDef;
import kd.epm.eb.formplugin.datatrace.dto.shared.ListRow;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceCellHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceListHelper;
import kd.epm.eb.formplugin.datatrace.helper.DataTraceReqHelper;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceCurrentState;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.ShowBizRuleUtils;

/**
 * 筛选列表请求处理器。
 * <p>根据筛选条件过滤数据列表，返回符合条件的数据行及列定义信息。
 * 是{@link ExpandAllHandler}的底层实现，提供完整的列表查询、排序和分页能力。</p>
 */
public class FilterListHandler extends AbstractBizEvtHandler<FilterListReq, ExpandAllResp> {

    @Override
    protected BizEvtResp<ExpandAllResp> doHandle(BizEvtContext ctx, FilterListReq req) {
        DataTraceBaseInfo baseInfo = ctx.scope().getBean("datatrace.baseInfo", DataTraceBaseInfo.class);
        DataTraceCurrentState currentState = ctx.scope().getBean("datatrace.currentState", DataTraceCurrentState.class);
        Long modelId = baseInfo.getModelId();

        // The request carries view ids as strings. The long form is used for cache lookups and
        // queries, while the response echoes the original string map.
        Map<String, Long> viewMap = DataTraceReqHelper.viewMapToLong(req.getViewMap());

        Map<String, String> memInfoMap = req.getMemInfo();
        Map<String, String> filters = req.getFilters();
        List<String> columnOrder = req.getColumnOrder();
        String sortField = req.getSortField();
        Map<String, Set<String>> refFuncMemberScope = req.getRefFuncMemberScope();
        // Non-positive paging falls back to page 1 with 20 rows, e.g. pageIndex 0 and pageSize -5
        // become 1 and 20.
        int pageIndex = req.getPageIndex() <= 0 ? 1 : req.getPageIndex();
        int pageSize = req.getPageSize() <= 0 ? 20 : req.getPageSize();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long effectiveDatasetId = DataTraceReqHelper.requireDatasetId(req.getDatasetId());

        // The dataset's dimension list defines how many member sets the query needs and in which
        // order the ref-func builder walks them.
        List<Dimension> dimensionList = modelCache.getDimensionList(effectiveDatasetId);

        // 构建列定义
        List<ColumnDef> columns;
        // A null or empty scope uses the helper's leaf-based columns and members. A non-empty
        // scope switches both to the builders below, so columns and member sets always come from
        // the same mode.
        if (CollectionUtils.isNotEmpty(refFuncMemberScope)) {
            columns = buildRefFuncColumns(modelCache, memInfoMap, viewMap, refFuncMemberScope, effectiveDatasetId, columnOrder);
        } else {
            columns = DataTraceListHelper.buildColumns(modelCache, memInfoMap, viewMap, columnOrder);
        }

        // 构建 memberInfo：调用对应方法
        Map<String, Set<String>> memberInfo;
        if (CollectionUtils.isNotEmpty(refFuncMemberScope)) {
            memberInfo = buildRefFuncMemberInfo(memInfoMap, dimensionList, modelCache, effectiveDatasetId, viewMap, filters, refFuncMemberScope);
        } else {
            memberInfo = DataTraceListHelper.buildLeafMemberInfo(memInfoMap, dimensionList, modelCache, effectiveDatasetId, viewMap, filters);
        }

        boolean isRefFunc = CollectionUtils.isNotEmpty(refFuncMemberScope);

        // 校验：memberInfo 维度数量不一致 → 降级
        if (memberInfo.size() != dimensionList.size()) {
            return BizEvtResp.success(ctx.cmd(), buildEmptyResp(columns, pageIndex, pageSize, modelId, effectiveDatasetId, viewMap, memInfoMap, modelCache, isRefFunc, baseInfo, currentState, req.getViewMap()));
        }

        // A true result from the OLAP manager's dimension check also returns the empty page, with
        // columns and the cell total still filled in.
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, memberInfo)) {
            return BizEvtResp.success(ctx.cmd(), buildEmptyResp(columns, pageIndex, pageSize, modelId, effectiveDatasetId, viewMap, memInfoMap, modelCache, isRefFunc, baseInfo, currentState, req.getViewMap()));
        }

        // Rows are built for every matching combination before paging, so total below counts the
        // whole result and getPageRows then cuts out the requested page.
        List<ListRow> allRows = DataTraceListHelper.queryAndBuildRows(modelId, effectiveDatasetId, viewMap, memberInfo, columns, modelCache, currentState.getDataUnit(), baseInfo.getUnitSetting());

        // A non-empty sort field passes the rows to sortRowsByValue with the request's sort order;
        // otherwise sortRows orders them using the column definitions.
        if (sortField != null && !sortField.isEmpty()) {
            DataTraceListHelper.sortRowsByValue(allRows, sortField, req.getSortOrder());
        } else {
            DataTraceListHelper.sortRows(allRows, columns);
        }

        int total = allRows.size();
        List<ListRow> rows = DataTraceListHelper.getPageRows(allRows, pageIndex, pageSize);

        Object totalValue = null;
        // The traced cell's own total is queried only in the normal mode. In reference-function
        // mode, or when the query throws, it stays null and the response still succeeds.
        if (CollectionUtils.isEmpty(refFuncMemberScope)) {
            try {
                totalValue = DataTraceCellHelper.queryValue(modelId, effectiveDatasetId, viewMap, memInfoMap, currentState.getDataUnit(), baseInfo.getUnitSetting());
            } catch (Exception e) {
                totalValue = null;
            }
        }

        String title = DataTraceCellHelper.resolveIndicatorName(memInfoMap, viewMap, modelCache);
        String metricDataType = DataTraceCellHelper.resolveMetricDataTypeFromMap(modelId, memInfoMap);

        ExpandAllResp resp = new ExpandAllResp();
        resp.setTitle(title);
        resp.setTotalValue(totalValue);
        resp.setMetricDataType(metricDataType);
        resp.setColumns(columns);
        resp.setRows(rows);
        resp.setTotal(total);
        resp.setPageIndex(pageIndex);
        resp.setPageSize(pageSize);
        // The dataset id is returned as a string, and the view map in the string form the request
        // carried.
        resp.setDatasetId(String.valueOf(effectiveDatasetId));
        resp.setViewMap(req.getViewMap());

        return BizEvtResp.success(ctx.cmd(), resp);
    }

    /**
     * 构建引用变量模式下的 memberInfo。
     * 对每个维度：
     * - size > 1 → 使用多选成员，按 Account 维度数据集过滤
     * - size == 1 且指标有聚合规则且成员非叶子 → 展开为叶子成员
     * - size == 1 其他情况 → 保持不变
     * - 不在 refFuncMemberScope 中 → 使用 memInfo 中的成员（缺省为 None 成员），
     *   非叶子且指标有聚合规则时提取其叶子成员
     * 展开或多选得到的成员集合再按 filters 过滤（成员名称包含筛选文本）。
     */
    private Map<String, Set<String>> buildRefFuncMemberInfo(Map<String, String> memInfoMap,
                                                             List<Dimension> dimensionList,
                                                             IModelCacheHelper modelCache,
                                                             Long datasetId,
                                                             Map<String, Long> viewMap,
                                                             Map<String, String> filters,
                                                             Map<String, Set<String>> refFuncMemberScope) {
        // The metric member's aggregation flag is looked up in the metric's view and decides
        // whether single non-leaf members are expanded to leaves in the loop below. Without a
        // metric member in memInfo, or with a metric missing from the cache, it stays false.
        boolean metricHasAgg = false;
        String metricDimNum = SysDimensionEnum.Metric.getNumber();
        String metricMemNum = memInfoMap != null ? memInfoMap.get(metricDimNum) : null;
        if (metricMemNum != null) {
            Long metricViewId = viewMap != null ? viewMap.get(metricDimNum) : null;
            Member metricMember = modelCache.getMember(metricDimNum, metricViewId, metricMemNum);
            if (metricMember != null && metricMember.hasAgg()) {
                metricHasAgg = true;
            }
        }

        // Sets are keyed in dimension-list order, one per dataset dimension; doHandle compares
        // this map's size against the dimension count.
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            String dimNum = dimension.getNumber();
            Set<String> scopeMembers = refFuncMemberScope.get(dimNum);
            if (scopeMembers != null && !scopeMembers.isEmpty()) {
                if (scopeMembers.size() > 1) {
                    // 多成员：按数据集过滤
                    Set<String> members = new LinkedHashSet<>(scopeMembers);
                    // For a multi-member Account scope, members missing from the cache or bound to
                    // another dataset are dropped, while a dataset id that is null or not positive
                    // keeps the member. E.g. with dataset 5, members bound to 5, 0 and 7 keep the
                    // first two. Other dimensions keep all scope members.
                    if (SysDimensionEnum.Account.getNumber().equals(dimNum) && datasetId != null) {
                        Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
                        members.removeIf(memNum -> {
                            kd.epm.eb.common.cache.impl.Member mem = modelCache.getMember(dimNum, viewId, memNum);
                            if (mem == null) return true;
                            Long memDatasetId = mem.getDatasetId();
                            return memDatasetId != null && memDatasetId > 0
                                    && !memDatasetId.equals(datasetId);
                        });
                    }
                    // The text filter runs after the dataset filter, so it narrows only members
                    // that already belong to this dataset.
                    applyFilter(members, dimNum, viewMap, modelCache, filters);
                    memberInfo.put(dimNum, members);
                } else {
                    // size == 1
                    if (metricHasAgg) {
                        // Only the single scope member is looked up; its view id is null when the
                        // view map has no entry for the dimension.
                        String memNum = scopeMembers.iterator().next();
                        Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
                        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNum, viewId, memNum);
                        if (member != null && !member.isLeaf()) {
                            // 指标有聚合规则 + 非叶子 → 展开叶子
                            Set<String> leafMembers = new LinkedHashSet<>(16);
                            // Weighted dimensions collect leaves through getLeafExcludeSkipAggType
                            // and others through addLeafMember; both fill the same ordered set.
                            if (dimension.hasWeight()) {
                                ShowBizRuleUtils.getLeafExcludeSkipAggType(leafMembers, member, member.getNumber());
                            } else {
                                ShowBizRuleUtils.addLeafMember(leafMembers, member);
                            }
                            // Account 维度：按数据集过滤
                            if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                                Set<String> filtered = new LinkedHashSet<>(leafMembers.size());
                                for (String leafMemNum : leafMembers) {
                                    kd.epm.eb.common.cache.impl.Member leafMem = modelCache.getMember(dimNum, viewId, leafMemNum);
                                    if (leafMem != null && leafMem.getDatasetId() != null
                                            && leafMem.getDatasetId().equals(datasetId)) {
                                        filtered.add(leafMemNum);
                                    } else if (leafMem != null
                                            && (leafMem.getDatasetId() == null || leafMem.getDatasetId() == 0)) {
                                        filtered.add(leafMemNum);
                                    }
                                }
                                leafMembers = filtered;
                            }
                            applyFilter(leafMembers, dimNum, viewMap, modelCache, filters);
                            memberInfo.put(dimNum, leafMembers);
                        } else {
                            // 成员是叶子或不存在 → 保持
                            memberInfo.put(dimNum, new LinkedHashSet<>(scopeMembers));
                        }
                    } else {
                        // 无聚合规则 → 保持
                        memberInfo.put(dimNum, new LinkedHashSet<>(scopeMembers));
                    }
                }
            } else {
                // 维度不在 refFuncMemberScope 中 → 使用 memInfo 中的成员，缺省为 None 成员
                String memNum = memInfoMap != null ? memInfoMap.get(dimNum) : null;
                // A dimension missing from both the scope and memInfo falls back to its None
                // member, so every dimension still gets a set.
                if (memNum == null) {
                    memNum = dimension.getNoneNumber();
                }
                Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
                Member member = modelCache.getMember(dimNum, viewId, memNum);
                // Expansion here mirrors the single-member branch but skips the Account dataset
                // filter.
                if (member != null && !member.isLeaf()) {
                    // 非叶子且指标有聚合规则 → 展开叶子成员
                    if (metricHasAgg) {
                        Set<String> leafMembers = new LinkedHashSet<>(16);
                        if (dimension.hasWeight()) {
                            ShowBizRuleUtils.getLeafExcludeSkipAggType(leafMembers, member, member.getNumber());
                        } else {
                            ShowBizRuleUtils.addLeafMember(leafMembers, member);
                        }
                        applyFilter(leafMembers, dimNum, viewMap, modelCache, filters);
                        memberInfo.put(dimNum, leafMembers);
                    } else {
                        // 无聚合规则 → 保持原成员
                        Set<String> single = new LinkedHashSet<>(1);
                        // A kept single member is not passed through applyFilter; filter text
                        // narrows only expanded or multi-member sets.
                        single.add(memNum);
                        memberInfo.put(dimNum, single);
                    }
                } else {
                    // 已是叶子或成员不存在 → 保持
                    Set<String> single = new LinkedHashSet<>(1);
                    // A member missing from the cache is still passed through by its number.
                    single.add(memNum);
                    memberInfo.put(dimNum, single);
                }
            }
        }
        return memberInfo;
    }

    /** 对成员集合应用 filter 过滤（成员名称包含筛选文本，不区分大小写）。 */
    private void applyFilter(Set<String> members, String dimNum, Map<String, Long> viewMap,
                             IModelCacheHelper modelCache, Map<String, String> filters) {
        // Null filters, a null set, or empty filter text for this dimension leave the set
        // unchanged.
        if (filters == null || members == null) return;
        String filterVal = filters.get(dimNum);
        if (filterVal == null || filterVal.isEmpty()) return;
        String lowerFilter = filterVal.toLowerCase();
        Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
        // Matching uses the member's display name, not its number, and removes members missing
        // from the cache or without a name. E.g. the text "sh" keeps a member named "Shanghai" and
        // drops "Beijing".
        members.removeIf(memNum -> {
            kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNum, viewId, memNum);
            if (member == null) return true;
            String name = member.getName();
            return name == null || !name.toLowerCase().contains(lowerFilter);
        });
    }

    /**
     * 构建空结果响应（校验不通过时使用）。
     */
    private ExpandAllResp buildEmptyResp(List<ColumnDef> columns,
                                          int pageIndex,
                                          int pageSize,
                                          Long modelId,
                                          Long datasetId,
                                          Map<String, Long> viewMap,
                                          Map<String, String> memInfoMap,
                                          IModelCacheHelper modelCache,
                                          boolean isRefFunc,
                                          DataTraceBaseInfo baseInfo,
                                          DataTraceCurrentState currentState,
                                          Map<String, String> viewMapStr) {
        Object totalValue = null;
        // As in doHandle, the cell total is queried only outside reference-function mode, and a
        // failed query gives null, so an empty page can still show the cell's total.
        if (!isRefFunc) {
            try {
                totalValue = DataTraceCellHelper.queryValue(modelId, datasetId, viewMap, memInfoMap, currentState.getDataUnit(), baseInfo.getUnitSetting());
            } catch (Exception e) {
                totalValue = null;
            }
        }
        // Title and metric data type are resolved as on the full path, so an empty page differs
        // only in having no rows.
        ExpandAllResp resp = DataTraceListHelper.buildEmptyResp(columns, pageIndex, pageSize, DataTraceCellHelper.resolveIndicatorName(memInfoMap, viewMap, modelCache), totalValue);
        resp.setMetricDataType(DataTraceCellHelper.resolveMetricDataTypeFromMap(modelId, memInfoMap));
        resp.setDatasetId(String.valueOf(datasetId));
        resp.setViewMap(viewMapStr);
        return resp;
    }

    /**
     * 为引用变量模式构建列定义。
     * 为 refFuncMemberScope 中的多选维度，以及指标有聚合规则时成员非叶子的维度构建列定义，
     * 指标维度除外；按 columnOrder 排序后在末尾追加值列。
     */
    private List<ColumnDef> buildRefFuncColumns(IModelCacheHelper modelCache,
                                                 Map<String, String> memInfoMap,
                                                 Map<String, Long> viewMap,
                                                 Map<String, Set<String>> refFuncMemberScope,
                                                 Long datasetId,
                                                 List<String> columnOrder) {
        String metricDimNum = SysDimensionEnum.Metric.getNumber();
        // The metric aggregation flag is computed the same way as in buildRefFuncMemberInfo, so
        // dimensions expanded there because of it are also given columns here.
        boolean metricHasAgg = false;
        String metricMemNum = memInfoMap != null ? memInfoMap.get(metricDimNum) : null;
        if (metricMemNum != null) {
            Long metricViewId = viewMap != null ? viewMap.get(metricDimNum) : null;
            Member metricMember = modelCache.getMember(metricDimNum, metricViewId, metricMemNum);
            if (metricMember != null && metricMember.hasAgg()) {
                metricHasAgg = true;
            }
        }

        Map<String, ColumnDef> colMap = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : refFuncMemberScope.entrySet()) {
            String dimNum = entry.getKey();
            // The metric dimension never gets a column, and empty scope sets are skipped.
            if (metricDimNum.equals(dimNum)) continue;
            Set<String> members = entry.getValue();
            if (members == null || members.isEmpty()) continue;

            // A multi-member scope always produces many rows for this dimension, so it gets a
            // filterable, draggable column whose title falls back to the dimension number when the
            // dimension is not cached.
            if (members.size() > 1) {
                // 多选维度：创建列
                kd.epm.eb.common.cache.impl.Dimension dim = modelCache.getDimension(dimNum);
                ColumnDef col = new ColumnDef();
                col.setDimNum(dimNum);
                col.setDimName(dim != null ? dim.getName() : dimNum);
                col.setType("dimension");
                col.setWidth(120);
                col.setFilterable(true);
                col.setDraggable(true);
                col.setFixed("");
                colMap.put(dimNum, col);
            } else if (metricHasAgg) {
                // single member + metric has agg → 检查是否非叶子（会展开为多行）
                String memNum = members.iterator().next();
                Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
                kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNum, viewId, memNum);
                if (member != null && !member.isLeaf()) {
                    // 非叶子 → 展开多行 → 创建列
                    kd.epm.eb.common.cache.impl.Dimension dim = modelCache.getDimension(dimNum);
                    ColumnDef col = new ColumnDef();
                    col.setDimNum(dimNum);
                    col.setDimName(dim != null ? dim.getName() : dimNum);
                    col.setType("dimension");
                    col.setWidth(120);
                    col.setFilterable(true);
                    col.setDraggable(true);
                    col.setFixed("");
                    colMap.put(dimNum, col);
                }
                // 叶子或成员不存在 → 不创建列
            }
            // 指标无聚合规则 + single → 不创建列
        }
        // memInfo 中尚未建列的非叶子维度（指标有聚合规则时会展开为多行）
        if (metricHasAgg && memInfoMap != null) {
            // This second pass covers dimensions whose memInfo member is non-leaf while the metric
            // aggregates. Dimensions that already have a column are skipped, so none appears
            // twice.
            for (Map.Entry<String, String> entry : memInfoMap.entrySet()) {
                String dimNum = entry.getKey();
                if (metricDimNum.equals(dimNum)) continue;
                if (colMap.containsKey(dimNum)) continue;
                String memNum = entry.getValue();
                Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
                Member member = modelCache.getMember(dimNum, viewId, memNum);
                if (member != null && !member.isLeaf()) {
                    kd.epm.eb.common.cache.impl.Dimension dim = modelCache.getDimension(dimNum);
                    ColumnDef col = new ColumnDef();
                    col.setDimNum(dimNum);
                    col.setDimName(dim != null ? dim.getName() : dimNum);
                    col.setType("dimension");
                    col.setWidth(120);
                    col.setFilterable(true);
                    col.setDraggable(true);
                    col.setFixed("");
                    colMap.put(dimNum, col);
                }
            }
        }
        List<ColumnDef> columns = new ArrayList<>(colMap.size() + 1);
        // Dimensions named in columnOrder come first, in that order. Removing them from the map
        // prevents duplicates, and unknown names are ignored; remaining columns follow in creation
        // order. E.g. columns Entity and Period with order [Period, X] give Period, Entity, then
        // value.
        if (!CollectionUtils.isEmpty(columnOrder)) {
            for (String dimNum : columnOrder) {
                ColumnDef col = colMap.remove(dimNum);
                if (col != null) {
                    columns.add(col);
                }
            }
        }
        columns.addAll(colMap.values());
        // The value column always ends the list, pinned right, not filterable or draggable, with a
        // label loaded as a localized string.
        ColumnDef valueCol = new ColumnDef();
        valueCol.setDimNum("value");
        valueCol.setDimName(ResManager.loadKDString("值", "DownloadDrillListHandler_2", "epm-eb-formplugin", new Object[0]));
        valueCol.setType("value");
        valueCol.setWidth(120);
        valueCol.setFilterable(false);
        valueCol.setDraggable(false);
        valueCol.setFixed("right");
        columns.add(valueCol);
        return columns;
    }
}
