/*
 * Builds a paged drill-down list from OLAP data. buildColumns turns the member map into dimension
 * columns plus a trailing value column. buildLeafMemberInfo expands each dimension's member into a
 * set of leaf members, and queryAndBuildRows sends those sets as an OLAP query. buildRows then
 * maps each returned cell to a ListRow carrying display names, sort codes, a formatted value and a
 * value type from DataTraceValueTypeHelper. The column list from buildColumns drives both
 * buildRows and sortRows, so callers should pass the same list to both; sortRowsByValue and
 * sortRows reorder in place before getPageRows slices a page.
 */
package kd.epm.eb.formplugin.datatrace.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.datatrace.dto.response.ExpandAllResp;
import kd.epm.eb.formplugin.datatrace.dto.shared.ColumnDef;
import kd.epm.eb.formplugin.datatrace.dto.shared.ListRow;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 下钻列表数据构建 Helper
 * <p>
 * 负责列定义构建、叶子成员信息构建、OLAP 查询、行构建、排序和分页。
 */
public class DataTraceListHelper {

    /** OLAP 数据查询上限 */
    private static final long FETCH_OLAP_DATA_LIMIT = 100000L;

    /**
     * Only static methods are offered, so no instances are created.
     */
    private DataTraceListHelper() {
    }

    // ───────────────────────── 列定义构建 ─────────────────────────

    /**
     * 构建列定义（仅维度列 + 值列，排除度量维度）
     *
     * @param columnOrder 有序列编码列表（来自前端设置，可为 null）
     */
    public static List<ColumnDef> buildColumns(IModelCacheHelper modelCache,
                                               Map<String, String> memInfoMap,
                                               Map<String, Long> viewMap,
                                               List<String> columnOrder) {
        // The LinkedHashMap keeps memInfoMap iteration order for columns that columnOrder does not
        // name, and lets the reorder step below remove entries by dimNum.
        Map<String, ColumnDef> colMap = new LinkedHashMap<>();

        // 维度列（排除度量维度，排除叶子成员维度）
        if (memInfoMap != null) {
            for (Map.Entry<String, String> entry : memInfoMap.entrySet()) {
                String dimNum = entry.getKey();
                String memNum = entry.getValue();

                // 度量维度不显示为列
                if (SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                    continue;
                }

                // 叶子成员维度不显示为列
                Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
                // A leaf member stays a single fixed member in buildLeafMemberInfo, so every row
                // would show the same value and the column is skipped. A member missing from the
                // cache (null) still gets a column.
                Member member = modelCache.getMember(dimNum, viewId, memNum);
                if (member != null && member.isLeaf()) {
                    continue;
                }

                Dimension dim = modelCache.getDimension(dimNum);

                ColumnDef col = new ColumnDef();
                col.setDimNum(dimNum);
                // When the dimension is not in the cache, its number doubles as the header text.
                col.setDimName(dim != null ? dim.getName() : dimNum);
                col.setType("dimension");
                col.setWidth(120);
                col.setFilterable(true);
                col.setDraggable(true);
                col.setFixed("");

                colMap.put(dimNum, col);
            }
        }

        // 按照 columnOrder 排列（未指定的列追加在末尾）
        List<ColumnDef> columns = new ArrayList<>(colMap.size() + 1);
        // For example, colMap keys A, B, C with columnOrder [C, X, A] give C, A, then B. X is
        // skipped because remove returns null, and a repeated code only takes effect once because
        // the first remove empties its entry.
        if (!CollectionUtils.isEmpty(columnOrder)) {
            for (String dimNum : columnOrder) {
                ColumnDef col = colMap.remove(dimNum);
                if (col != null) {
                    columns.add(col);
                }
            }
        }
        // The columns left over keep memInfoMap order.
        columns.addAll(colMap.values());

        // 值列（固定在最后）
        ColumnDef valueCol = new ColumnDef();
        // The value column uses type "value", which buildRows skips and sortRows ignores, so it
        // never becomes a cell or code key.
        valueCol.setDimNum("value");
        valueCol.setDimName(ResManager.loadKDString("值", "DownloadDrillListHandler_2", "epm-eb-formplugin"));
        valueCol.setType("value");
        valueCol.setWidth(120);
        valueCol.setFilterable(false);
        valueCol.setDraggable(false);
        valueCol.setFixed("right");
        columns.add(valueCol);
        return columns;
    }

    // ───────────────────────── 叶子成员信息构建 ─────────────────────────

    /**
     * 构建叶子成员信息（直接从维度缓存获取所有叶子成员）
     * <p>
     * 以 memInfoMap 中各维度成员为基准（未指定时使用维度的 None 成员）：
     * - 如果成员不存在或是叶子 → 保留原成员
     * - 如果成员是非叶子 → 从 hierarchy 中获取所有叶子成员
     *
     * @param memInfoMap   维度成员映射
     * @param dimensionList 维度列表
     * @param modelCache   模型缓存
     * @param datasetId    数据集ID
     * @param viewMap      维度视图映射
     * @param filters      值行过滤条件（key=dimNum, value=过滤字符串）
     */
    public static Map<String, Set<String>> buildLeafMemberInfo(Map<String, String> memInfoMap,
                                                               List<Dimension> dimensionList,
                                                               IModelCacheHelper modelCache,
                                                               Long datasetId,
                                                               Map<String, Long> viewMap,
                                                               Map<String, String> filters) {
        // Keys come from dimensionList, not memInfoMap, so memInfoMap entries for dimensions
        // outside that list are dropped, and every listed dimension gets an entry.
        Map<String, Set<String>> memberInfo = new HashMap<>(dimensionList.size());

        for (Dimension dimension : dimensionList) {
            String dimNum = dimension.getNumber();
            String memNum = memInfoMap != null ? memInfoMap.get(dimNum) : null;
            // An unspecified dimension falls back to its None member, so the query still pins that
            // dimension to one member.
            if (memNum == null) {
                memNum = dimension.getNoneNumber();
            }

            Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
            Member member = modelCache.getMember(dimNum, viewId, memNum);

            // A member not found in the cache is kept as a one-element set holding its raw number,
            // so the query still constrains this dimension.
            if (member == null) {
                Set<String> single = new LinkedHashSet<>(1);
                single.add(memNum);
                memberInfo.put(dimNum, single);
                continue;
            }

            // 叶子成员，直接使用
            if (member.isLeaf()) {
                Set<String> single = new LinkedHashSet<>(1);
                single.add(memNum);
                memberInfo.put(dimNum, single);
                continue;
            }

            // 非叶子成员：从维度缓存获取所有叶子成员
            Set<String> leafMembers = new LinkedHashSet<>(16);
            if (dimension.hasWeight()) {
                // 有权重维度，排除 SkipAgg 类型的叶子
                ShowBizRuleUtils.getLeafExcludeSkipAggType(leafMembers, member, member.getNumber());
            } else {
                // 普通维度，获取所有叶子
                ShowBizRuleUtils.addLeafMember(leafMembers, member);
            }

            // 账户维度需要按数据集过滤叶子成员
            if (SysDimensionEnum.Account.getNumber().equals(dimNum) && datasetId != null) {
                // The lookup uses a null view rather than the dimension's view. Leaves missing
                // from the cache are kept; only leaves whose dataset differs are removed.
                leafMembers.removeIf(leafMemNum -> {
                    Member leafMember = modelCache.getMember(
                        SysDimensionEnum.Account.getNumber(), null, leafMemNum);
                    return leafMember != null && !datasetId.equals(leafMember.getDatasetId());
                });
            }

            // 在内存中过滤：按成员名称包含匹配过滤（忽略大小写）
            String filterVal = filters != null ? filters.get(dimNum) : null;
            if (filterVal != null && !filterVal.isEmpty()) {
                // The filter is lower-cased once and matched as a substring of the lower-cased
                // name; for example, "Rev" matches "Net Revenue". Unlike the account step, leaves
                // missing from the cache or lacking a name are removed here.
                String lowerFilter = filterVal.toLowerCase();
                leafMembers.removeIf(leafMemNum -> {
                    Member leafMember = modelCache.getMember(dimNum, viewId, leafMemNum);
                    if (leafMember == null) {
                        return true;
                    }
                    String name = leafMember.getName();
                    return name == null || !name.toLowerCase().contains(lowerFilter);
                });
            }

            // The set can be empty when every leaf was filtered out; it is stored as is.
            memberInfo.put(dimNum, leafMembers);
        }

        return memberInfo;
    }

    // ───────────────────────── OLAP 查询 + 行构建 ─────────────────────────

    /**
     * 执行 OLAP 查询并构建行数据
     *
     * @param modelId    模型ID
     * @param datasetId  数据集ID
     * @param viewMap    维度视图映射
     * @param memberInfo 成员信息
     * @param columns    列定义
     * @param modelCache 模型缓存
     * @param dataUnit   值单位设置
     * @param unitSetting 单位换算设置
     */
    public static List<ListRow> queryAndBuildRows(Long modelId,
                                                   Long datasetId,
                                                   Map<String, Long> viewMap,
                                                   Map<String, Set<String>> memberInfo,
                                                   List<ColumnDef> columns,
                                                   IModelCacheHelper modelCache,
                                                   String dataUnit,
                                                   JSONObject unitSetting) {
        // Each dimension's member set from buildLeafMemberInfo defines what is queried, so the
        // number of cells grows with the product of the set sizes.
        QueryRequest queryRequest = new QueryRequest(
                modelId, datasetId, viewMap, memberInfo, null);
        OlapReadOption readOption = new OlapReadOption();
        // At most 100000 cells are fetched, and the over-limit error flag is turned off for this
        // read.
        readOption.setFetchOlapDataLimit(FETCH_OLAP_DATA_LIMIT);
        readOption.setDataOverLimitThrowErr(false);

        List<BGCell> bgCellList = OlapCommService.getInstance().queryList(queryRequest, readOption);
        return buildRows(bgCellList, columns, modelId, datasetId, viewMap, modelCache, dataUnit, unitSetting);
    }

    /**
     * 将 BGCell 列表转换为 ListRow 列表
     */
    public static List<ListRow> buildRows(List<BGCell> bgCellList,
                                          List<ColumnDef> columns,
                                          Long modelId,
                                          Long datasetId,
                                          Map<String, Long> viewMap,
                                          IModelCacheHelper modelCache,
                                          String dataUnit,
                                          JSONObject unitSetting) {
        // Null or empty OLAP results yield a new empty list, so callers can still add to it.
        if (CollectionUtils.isEmpty(bgCellList)) {
            return new ArrayList<>(0);
        }

        // 预加载规制列表，避免循环内重复查询
        List<RuleDto> ruleDtoList = DataTraceValueTypeHelper.loadRuleDtoList(datasetId, modelCache);

        List<ListRow> rows = new ArrayList<>(bgCellList.size());
        // Ids run row_0, row_1 and so on in OLAP return order. They are assigned before any sort,
        // so they no longer match positions after sortRows or sortRowsByValue.
        int rowIndex = 0;

        for (BGCell bgCell : bgCellList) {
            Map<String, String> cellMemMap = bgCell.getMemberMap();

            Map<String, String> cells = new HashMap<>(columns.size());
            Map<String, String> codes = new HashMap<>(columns.size());

            for (ColumnDef col : columns) {
                if ("value".equals(col.getType())) {
                    continue;
                }
                String dimNum = col.getDimNum();
                // A dimension the cell does not carry gets "" as both its name and its code, so
                // sortRows places such rows first within that column.
                String memNum = cellMemMap != null ? cellMemMap.get(dimNum) : null;
                if (memNum != null) {
                    Long viewId = viewMap != null ? viewMap.get(dimNum) : null;
                    // The display name falls back to the member number when the member is not
                    // cached, while the code always keeps the number.
                    Member member = modelCache.getMember(dimNum, viewId, memNum);
                    // name 用于展示，code 用于排序
                    cells.put(dimNum, member != null ? member.getName() : memNum);
                    codes.put(dimNum, memNum);
                } else {
                    cells.put(dimNum, "");
                    codes.put(dimNum, "");
                }
            }

            // 格式化数值
            String metricDimNum = SysDimensionEnum.Metric.getNumber();
            String metricMemNum = cellMemMap != null ? cellMemMap.get(metricDimNum) : null;
            // The metric is looked up with a null view, whereas resolveValueType uses the metric's
            // view from viewMap.
            Member metricMember = metricMemNum != null ? modelCache.getMember(metricDimNum, null, metricMemNum) : null;
            String metricDataType = metricMember != null ? metricMember.getDatatype() : null;

            // The metric datatype may be null here when the cell has no metric member or that
            // member is not cached.
            Object value = DataTraceCellHelper.formatCellValue(bgCell.getValue(), metricDataType, cellMemMap, dataUnit, unitSetting);

            // 确定值类型图标（使用预加载的规制列表）
            DataTraceValueType valueType = DataTraceValueTypeHelper.resolveValueType(
                    modelId, datasetId, viewMap, cellMemMap, modelCache, ruleDtoList);

            ListRow row = new ListRow();
            row.setId("row_" + rowIndex++);
            row.setCells(cells);
            row.setCodes(codes);
            row.setValue(value);
            row.setMetricDataType(metricDataType);
            // The resolveValueType overload called above returns FUNC, AGG or INPUT and never
            // null, so this INPUT fallback only guards the null case.
            row.setValueType(valueType != null ? valueType : DataTraceValueType.INPUT);
            row.setMemInfo(cellMemMap);
            row.setDatasetId(String.valueOf(datasetId));
            rows.add(row);
        }
        return rows;
    }

    // ───────────────────────── 排序与分页 ─────────────────────────

    /**
     * 按值列排序行列表（直接修改 rows）
     * <p>
     * 非 BigDecimal 的值排在最后。
     *
     * @param rows      待排序的行列表（直接修改）
     * @param sortField 排序字段，当前仅支持 "value"；其他字段不处理
     * @param sortOrder 排序方向：asc / desc；为空时不排序
     */
    public static void sortRowsByValue(List<ListRow> rows, String sortField, String sortOrder) {
        // The method returns without sorting for null or empty rows, any sortField other than
        // "value", and a null or empty sortOrder.
        if (CollectionUtils.isEmpty(rows) || !"value".equals(sortField) || sortOrder == null || sortOrder.isEmpty()) {
            return;
        }

        // Any order other than a case-insensitive "asc" sorts descending; for example, "DESC" and
        // "x" both sort descending.
        boolean asc = "asc".equalsIgnoreCase(sortOrder);

        rows.sort((r1, r2) -> {
            Object o1 = r1.getValue();
            Object o2 = r2.getValue();

            // Values that are not BigDecimal, such as formatted strings or null, are treated as
            // missing.
            BigDecimal v1 = o1 instanceof BigDecimal ? (BigDecimal) o1 : null;
            BigDecimal v2 = o2 instanceof BigDecimal ? (BigDecimal) o2 : null;

            if (v1 == null && v2 == null) {
                return 0;
            }
            // Missing values sort last in both directions because these branches bypass the asc
            // flip. For example, [5, null, 2] sorts to [2, 5, null] ascending and [5, 2, null]
            // descending.
            if (v1 == null) {
                return 1;
            }
            if (v2 == null) {
                return -1;
            }

            int cmp = v1.compareTo(v2);
            return asc ? cmp : -cmp;
        });
    }

    /**
     * 按所有维度列升序排列（优先第一列，依次往后）
     * <p>
     * 取 dimension 类型的列，按列顺序作为排序键，逐列比较 code（升序）。
     * 只要某列不相同就确定先后，全部相同则保持原序。
     *
     * @param rows    待排序的行列表（直接修改）
     * @param columns 列定义列表（顺序决定排序优先级）
     */
    public static void sortRows(List<ListRow> rows, List<ColumnDef> columns) {
        // The rows list must be non-null here, because size() is called before any check.
        if (rows.size() <= 1) {
            return;
        }

        // 收集所有维度列编码（有序）
        List<String> dimOrder = new ArrayList<>(columns.size());
        for (ColumnDef col : columns) {
            // Only dimension columns are used, in list order, so the first column has the highest
            // priority.
            if ("dimension".equals(col.getType())) {
                dimOrder.add(col.getDimNum());
            }
        }
        if (dimOrder.isEmpty()) {
            return;
        }

        rows.sort((r1, r2) -> {
            Map<String, String> c1 = r1.getCodes();
            Map<String, String> c2 = r2.getCodes();

            for (String dimNum : dimOrder) {
                String v1 = c1 != null ? c1.getOrDefault(dimNum, "") : "";
                String v2 = c2 != null ? c2.getOrDefault(dimNum, "") : "";
                // Codes are compared as plain strings, not by member hierarchy; for example, "10"
                // sorts before "9". List.sort is stable, so rows with equal codes keep their
                // order.
                int cmp = v1.compareTo(v2);
                if (cmp != 0) {
                    return cmp;
                }
            }
            return 0;
        });
    }

    /**
     * 分页切片（pageIndex 从 1 开始）
     */
    public static List<ListRow> getPageRows(List<ListRow> allRows, int pageIndex, int pageSize) {
        if (CollectionUtils.isEmpty(allRows)) {
            return new ArrayList<>(0);
        }

        // For example, pageIndex 2 with pageSize 20 gives fromIndex 20 and toIndex min(40, size),
        // so 25 rows yield rows 20–24. A page past the end returns an empty list.
        int fromIndex = (pageIndex - 1) * pageSize;
        if (fromIndex >= allRows.size()) {
            return new ArrayList<>(0);
        }

        int toIndex = Math.min(fromIndex + pageSize, allRows.size());
        // The sublist is copied so the returned page does not depend on later changes to allRows.
        return new ArrayList<>(allRows.subList(fromIndex, toIndex));
    }

    // ───────────────────────── 空结果响应构建 ─────────────────────────

    /**
     * 构建空结果响应（含列定义和图卡基本信息）
     */
    public static ExpandAllResp buildEmptyResp(List<ColumnDef> columns,
                                        int pageIndex, int pageSize,
                                        String title, Object totalValue) {
        // The columns are passed through with an empty row list and a total of 0, so the client
        // can still draw headers.
        ExpandAllResp resp = new ExpandAllResp();
        resp.setTitle(title);
        resp.setTotalValue(totalValue);
        resp.setColumns(columns);
        resp.setRows(new ArrayList<>(0));
        resp.setTotal(0);
        resp.setPageIndex(pageIndex);
        resp.setPageSize(pageSize);
        return resp;
    }
}
