package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;

@SuppressWarnings("unchecked")
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {
    /**
     * Cached absolute end rows, keyed by a node key, "!" and a relative slot index. It is filled
     * while walking and counting, so later start and end lookups skip the recursion.
     */
    private final Map<String, Integer> rowCountMap = new HashMap<>(16);
    /**
     * Slot index of the focus row inside the node found by getFilterRow. It is only valid right
     * after that call, and the expand branch reads it as the new child's relative row.
     */
    private int position;

    /**
     * Maps a key of column member then row members, each followed by "!", to a member combination
     * that has adjustments. Only combinations whose column and row members all lie in the query's
     * selection are kept.
     */
    public Map<String, Map<String, String>> getHasAdjustMemberMap(AnalyseQueryParameter queryParameter) {
        Map<String, Map<String, String>> hasAdjustMemberMap = new HashMap<>(16);

        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        long dataSetId = this.getDataSetId();
        Long bizModelId = this.getBizModelId();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();

        //存在调整的成员组合
        Map<Integer, Set<Map<String, String>>> adjustMemberMap = AdjustServiceHelper.getAdjustMemberMap(
                modelCacheHelper, bizModelId,
                dataSetId, queryParameter.getDimMembers(), modelCacheHelper.getViewsByBusModel(bizModelId));
        // No adjustments means an empty result, with no dimension lookup.
        if (adjustMemberMap.isEmpty()) {
            return hasAdjustMemberMap;
        }

        List<String> rowDimKeys = queryParameter.getRowDimKeys();

        String colDimKey = queryParameter.getColDimKey();
        // 未选择列维度，默认取方案的第一个维度
        if (StringUtils.isEmpty(colDimKey)) {
            List<Dimension> colDimensions = this.getSchemeDimension().getColDimensions();
            if (colDimensions.size() > 0) {
                colDimKey = colDimensions.get(0).getNumber();
            }
        }

        List<String> colMembers = queryParam.get(colDimKey);
        // With no selected members for the column dimension nothing can match. This includes a
        // scheme without column dimensions.
        if (colMembers == null) {
            return hasAdjustMemberMap;
        }

        for (Set<Map<String, String>> mapSet : adjustMemberMap.values()) {
            StringBuilder memKey = new StringBuilder();

            memberLoop:
            for (Map<String, String> memberMap : mapSet) {
                // One member outside the selection skips the whole combination.
                String colMember = memberMap.get(colDimKey);
                if (!colMembers.contains(colMember)) {
                    continue;
                }

                memKey.append(colMember).append("!");

                for (String rowDimKey : rowDimKeys) {
                    String rowMember = memberMap.get(rowDimKey);
                    if (!queryParam.get(rowDimKey).contains(rowMember)) {
                        continue memberLoop;
                    }

                    memKey.append(rowMember).append("!");
                }
                hasAdjustMemberMap.put(memKey.toString(), memberMap);
            }
        }

        return hasAdjustMemberMap;
    }

    /**
     * A non-null parameter replaces the cached red cells. Null re-applies the cached ones. Keys
     * are entry row indexes and values are field keys.
     */
    public void setEntryGridColor(FillRowValueParameter fillRowValueParameter) {
        try {
            Map<Integer, List<String>> redRolCols = new HashMap<>(16);
            // 如果fillRowValueParameter不为空，则redRolCols中存储新的标颜色map，否则从cache中获取
            if (fillRowValueParameter != null) {
                redRolCols.putAll(fillRowValueParameter.getRedRolCols());
                putBase64Cache("redRolCols", redRolCols);
            } else {
                redRolCols = (Map<Integer, List<String>>) this.getBase64Cache("redRolCols", () -> {
                    return new HashMap<>(16);
                });
            }
            if (!redRolCols.isEmpty()) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity1");
                List<CellStyle> cellStyles = new ArrayList<>(10);
                for (Map.Entry<Integer, List<String>> entry : redRolCols.entrySet()) {
                    Integer row = entry.getKey();
                    List<String> cols = entry.getValue();
                    for (String col : cols) {
                        CellStyle cellStyle = new CellStyle();
                        String color = "red";
                        cellStyle.setForeColor(color);
                        cellStyle.setRow(row);
                        cellStyle.setFieldKey(col);
                        cellStyles.add(cellStyle);
                    }
                }
                entryGrid.setCellStyle(cellStyles);
            }
        } catch (Exception e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
        }
    }

    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    /**
     * 展开行
     */
    private Map<String, List<ExpandRow>> expandRows;

    /**
     * Load-more and expand/collapse keep the tree in different ways. The tree is logged and cached
     * after either, so the next request sees it.
     */
    private void updateCachedExpandRows(int focusRow, int[] newEntryRows, String member,
                                        LoadRowParameter loadRowParameter) {
        if (loadRowParameter.getLoadMore()) {
            updateCachedExpandRowsByLoadMore(newEntryRows);
        } else {
            updateCachedExpandRowsByExpand(focusRow, newEntryRows, member, loadRowParameter.getExpand(),
                    loadRowParameter.getDimIndex());
        }
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_after",
                expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        putBase64Cache("expandRows", expandRows);
    }

    private void updateCachedExpandRowsByLoadMore(int[] newEntryRows) {
        List<ExpandRow> expandRows = getCachedExpandRows();

        List<ExpandRow> relExpandRows = getCachedRelExpandRows();

        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before",
                expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before",
                relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
        int rowSize = newEntryRows.length;
        // Defaults to 0 when no expand has stored a focus row.
        int focusRow = (Integer) this.getCache("expandFocusRow", Integer.class, () -> 0);

        // Load-more grows the node that held the focus row when it was last expanded. Without such
        // a node nothing changes.
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);
        if (filterRow == null) {
            return;
        }

        // The sum grows by all loaded rows, and later roots shift by the same count.
        filterRow.setSum(filterRow.getSum() + rowSize);

        updateMainExpandRows(filterRow, expandRows, true, rowSize);
    }

    /**
     * 更新扩展的行缓存
     *
     * @param focusRow     焦点行
     * @param newEntryRows 当前分录行
     * @param member       维度成员
     * @param isExpand     是否展开
     * @param dimIndex     当前展开维度的序号
     */
    private void updateCachedExpandRowsByExpand(int focusRow, int[] newEntryRows, String member, Boolean isExpand,
                                                int dimIndex) {

        List<ExpandRow> expandRows = getCachedExpandRows();

        List<ExpandRow> relExpandRows = getCachedRelExpandRows();

        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before",
                expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before",
                relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
        // One of the returned rows is not counted as a child row, so 5 new rows give a sum of 4.
        // Load-more counts every row.
        int rowSize = newEntryRows.length - 1;
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);

        if (isExpand) {
            boolean needUpdate = true;
            ExpandRow toAddFilterRow = null;
            if (filterRow == null) {
                // 没有父结点，作为根结点展开
                toAddFilterRow = new ExpandRow(focusRow, member, rowSize);
                expandRows.add(toAddFilterRow);
            } else {
                // 查看当前是否已经存在该结点

                // 存的是position
                List<Integer> children = filterRow.getChildren();

                // children holds relative positions. If it already has this position, that slot is
                // expanded and the tree stays unchanged.
                if (!children.contains(position)) {
                    // 存的是position
                    children.add(position);
                    toAddFilterRow = new ExpandRow(position, filterRow, member, rowSize);
                    if (!relExpandRows.contains(toAddFilterRow)) {
                        relExpandRows.add(toAddFilterRow);
                    }
                } else {
                    // 如果已经存在，表示当前结点已经展开，无需操作
                    needUpdate = false;
                }
            }
            if (needUpdate) {
                updateMainExpandRows(toAddFilterRow, expandRows, true);
            }
        } else {
            // 收起操作
            // 查找对应父结点
            if (filterRow == null) {
                // Collapsing a row that belongs to no tracked node is an error.
                throw new KDBizException("error_expand");
            } else {
                // 删除的最后一行
                int relRow = getRelRow(filterRow, filterRow.getSum() - 1);
                int preRow = getCurStartRow(filterRow);
                int deletePseudoRowNum = 0;

                if (isInlineLoadMoreEnabled() && relRow > 0) {

                    // 寻找是否有加载更多行

                    Map<String, String> colKeyMap = getCurColKeyMap();
                    List<String> rowDimKeys = this.getRowDimKeys();
                    List<String> rowDimControlKeys =
                            AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, colKeyMap);
                    // 对收起范围内的行逐行判断是否为加载更多行，最后一行根据当前展开维度的成员判断
                    for (int i = preRow + 1; i <= relRow + 1; i++) {

                        DynamicObject entryRowEntity =
                                this.getModel().getEntryRowEntity("entryentity1", i + deletePseudoRowNum);

                        // The size check guards get(dimIndex) further down.
                        if (entryRowEntity != null && rowDimControlKeys != null && rowDimControlKeys.size() > dimIndex
                                && isLoadMoreRow(entryRowEntity, rowDimControlKeys.get(0))) {

                            // 判断删除的是否是当前读取的最后一行
                            if (i == relRow + 1) {
                                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                                Long viewId = IDUtils.toLong(
                                        modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(),
                                                rowDimKeys.get(dimIndex)));
                                Long memberId =
                                        IDUtils.toLong(entryRowEntity.get(rowDimControlKeys.get(dimIndex)));
                                if (IDUtils.isNotNull(memberId)) {
                                    kd.epm.eb.common.cache.impl.Member _member =
                                            modelCacheHelper.getMember(rowDimKeys.get(dimIndex), viewId, memberId);
                                    if (_member != null) {
                                        String[] lns = _member.getLongNumber().split("!");
                                        for (String ln : lns) {
                                            if (ln.equals(member)) {
                                                deletePseudoRowNum++;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                deletePseudoRowNum++;
                            }
                        }
                    }
                }

                ExpandRow toRemoveRow = null;

                ExpandRow parent = filterRow.getParent();
                if (parent != null) {
                    // 从父结点的子children列表删除当前filterRow
                    parent.getChildren().remove(Integer.valueOf(filterRow.getRow()));
                    relExpandRows.remove(filterRow);
                } else {
                    toRemoveRow = filterRow;
                }

                updateMainExpandRows(filterRow, expandRows, false);

                if (toRemoveRow != null) {
                    expandRows.remove(toRemoveRow);
                }

                // 查找子结点也需要删除
                removeRelRow(filterRow, relExpandRowMap, relExpandRows);

                List<Integer> toDeleteRows = new ArrayList<>(16);
                // Equal bounds mean the node shows no child rows, so nothing is deleted. Otherwise
                // rows preRow+1 through relRow plus the counted load-more rows are removed.
                if (relRow != preRow) {
                    for (int i = preRow + 1; i <= relRow + deletePseudoRowNum; i++) {
                        toDeleteRows.add(i);
                    }
                    int[] rows = new int[toDeleteRows.size()];
                    for (int i = 0; i < toDeleteRows.size(); i++) {
                        rows[i] = toDeleteRows.get(i);
                    }
                    this.getModel().deleteEntryRows("entryentity1", rows);
                }
            }
        }
    }

    /**
     * Drops descendants found in the map depth-first, so no node of the collapsed subtree stays
     * cached.
     */
    private void removeRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap,
                              List<ExpandRow> relExpandRows) {
        String member = filterRow.getMember();
        int sum = filterRow.getSum();
        for (int i = 0; i < sum; i++) {
            String sign = member + "!" + i;
            ExpandRow expandRow = relExpandRowMap.get(sign);
            if (expandRow != null) {
                relExpandRows.remove(expandRow);
                removeRelRow(expandRow, relExpandRowMap, relExpandRows);
            }
        }
    }

    /**
     * Keys are the parent's hashCode, "!" and the relative row, so every element needs a parent.
     * On duplicate keys the later element wins. Null or empty input gives a new mutable map.
     */
    private Map<String, ExpandRow> convertToMap(List<ExpandRow> relExpandRows) {
        // 转换为Map
        if (relExpandRows == null || relExpandRows.size() == 0) {
            return new HashMap<>(16);
        }
        return relExpandRows.stream().collect(Collectors
                .toMap(e -> e.getParent().hashCode() + "!" + e.getRow(), e -> e, (n1, n2) -> n2));
    }

    /**
     * Main rows that start after the focus row cannot contain it. The first one whose subtree does
     * is used.
     */
    private ExpandRow getFilterRow(List<ExpandRow> expandRows, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        if (expandRows == null || expandRows.size() == 0) {
            return null;
        }
        for (ExpandRow row : expandRows) {
            // 从展开的主行中找到包含当前行范围的主行
            // 如果当前焦点行小于当前主行，不可能是其子孙结点，跳过
            if (focusRow < row.getRow()) {
                continue;
            }
            // 返回其所属的子结点
            ExpandRow filterRelRow = getFilterRelRow(row, relExpandRowMap, focusRow);
            if (filterRelRow != null) {
                return filterRelRow;
            }
        }
        return null;
    }

    /**
     * Walks the node's child slots in order, counting absolute rows, and returns the deepest node
     * holding the focus row. As a side effect it sets position to the focus row's slot index in
     * that node. For example, a node starting at row 10 with sum 3 and no children gives position
     * 1 for focus row 12 and 2 for row 13, and returns null for row 14.
     */
    private ExpandRow getFilterRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        // 记录开始位置
        int row = filterRow.getRow();
        // 获取其父结点
        ExpandRow parent = filterRow.getParent();
        // 所展开的行数
        int sum = filterRow.getSum();
        // 包含的子结点
        List<Integer> children = filterRow.getChildren();
        // 算出当前结点的起始点
        int curRow = getCurStartRow(filterRow);

        if (curRow > focusRow) {
            return null;
        }

        if (curRow == focusRow) {
            position = 0;
            return filterRow;
        }

        for (int i = 0; i < sum; i++) {
            // 如果当前为焦点行，退出
            if (curRow == focusRow) {
                // 记录当前焦点行所属结点的相对位置
                position = i;
                return filterRow;
            }

            // 如果不包含子结点，则为数据行
            if (!children.contains(i)) {
                // 检查到相对位置
                curRow++;
                if (curRow == focusRow) {
                    // 记录当前焦点行所属结点的相对位置
                    position = i;
                    return filterRow;
                }
                continue;
            } else {
                String sign = filterRow.hashCode() + "!" + i;
                ExpandRow expandRow = relExpandRowMap.get(sign);
                if (expandRow == null) {
                    curRow++;
                    if (curRow == focusRow) {
                        position = i;
                        return filterRow;
                    }
                } else {
                    // 查看当前焦点行是否属于其下的结点
                    ExpandRow filterRelRow = getFilterRelRow(expandRow, relExpandRowMap, focusRow);
                    if (filterRelRow != null) {
                        return filterRelRow;
                    }
                    // 累加截止位置
                    curRow = getRelRow(expandRow, expandRow.getSum() - 1);
                }
            }
        }
        // A miss records this node's end row for later start-row lookups.
        if (parent != null) {
            rowCountMap.put(parent.getMember() + "!" + row, curRow);
        }
        return null;
    }

    /**
     * Uses the cached end row if present; otherwise it is recounted from the cached child nodes.
     */
    private int getRelRow(ExpandRow expandRow, int row) {
        // 获取当前结点截止到的行位置
        Integer relRow = rowCountMap.get(expandRow.hashCode() + "!" + row);
        if (relRow == null) {
            List<ExpandRow> cachedRelExpandRows = getCachedRelExpandRows();
            Map<String, ExpandRow> relExpandRows = this.convertToMap(cachedRelExpandRows);
            // 算结点之前的所有行数
            return countRelRow(relExpandRows, expandRow, row);
        }
        return relRow;
    }

    /**
     * Starts from the node's start row and adds one row per plain slot. A slot with a nested node
     * jumps to that node's last row instead. For example, start 10, sum 3, no nested nodes, row 2
     * gives 13.
     */
    private int countRelRow(Map<String, ExpandRow> relExpandRows, ExpandRow expandRow, int row) {
        int preRow = getCurStartRow(expandRow);
        for (int i = 0; i <= row; i++) {
            // 查看当前行是否是结点行
            ExpandRow relExpandRow = relExpandRows.get(expandRow.hashCode() + "!" + i);
            if (relExpandRow == null) {
                preRow++;
            } else {
                preRow = getRelRow(relExpandRow, relExpandRow.getSum() - 1);
                rowCountMap.put(expandRow.hashCode() + "!" + relExpandRow.getRow(), preRow);
            }
        }
        return preRow;
    }

    /**
     * A root's row is already absolute. Slot 0 of a child starts one row below its parent's start;
     * any other slot starts one row after the previous slot ends.
     */
    private int getCurStartRow(ExpandRow expandRow) {
        ExpandRow parent = expandRow.getParent();
        if (parent == null) {
            return expandRow.getRow();
        }
        int preRowIndex = expandRow.getRow() - 1;
        if (preRowIndex < 0) {
            return getCurStartRow(parent) + 1;
        }
        Integer preRow = rowCountMap.get(parent.getMember() + "!" + preRowIndex);
        if (preRow == null) {
            preRow = getRelRow(parent, preRowIndex);
        }
        return preRow + 1;
    }

    /**
     * Shifts by the node's whole sum.
     */
    private void updateMainExpandRows(ExpandRow filterRow, List<ExpandRow> expandRows, boolean expand) {
        if (filterRow == null) {
            return;
        }
        // 更新主行
        updateMainExpandRows(filterRow, expandRows, expand, filterRow.getSum());
    }

    /**
     * Only root rows below filterRow's root move: down by moveSize on expand, up on collapse. With
     * the root at 5, others at 3 and 20, and moveSize 4 on expand, 20 becomes 24 and 3 stays.
     */
    private void updateMainExpandRows(ExpandRow filterRow, List<ExpandRow> expandRows, boolean expand, int moveSize) {
        if (filterRow == null) {
            return;
        }
        // 更新主行
        ExpandRow rootRow = getRootRow(filterRow);
        // 展开下移，收起上移
        int type = expand ? 1 : -1;
        for (ExpandRow expandRow : expandRows) {
            if (expandRow.getRow() <= rootRow.getRow()) {
                continue;
            }
            // 如果在当前结点之下的行,统一移动
            expandRow.setRow(expandRow.getRow() + type * moveSize);
        }
    }

    private ExpandRow getRootRow(ExpandRow filterRow) {
        if (filterRow.getParent() == null) {
            return filterRow;
        }
        return getRootRow(filterRow.getParent());
    }

    /**
     * 查看是否超过单元格数限制，单元格数限制为700w
     *
     * @param needToShowSize 当前需要展示的行数
     * @param clearAll       是否全部清空
     * @return 是否超过限制
     */
    private boolean checkReachMaxShowEntry(int needToShowSize, Boolean clearAll) {
        List<String> colKeyList = getDynamicKeyMapping().getColKeyList();
        int colSize = colKeyList.size();
        // 如果是清空数据，则查看将新插入的行数 * 总列数是否大于700w
        if (clearAll) {
            if (7000000 <= colSize * needToShowSize) {
                this.getView().showTipNotification(ResManager.loadResFormat("当次查询加载的单元格数量超过最大限制：%1，请调整选择的成员范围。",
                        "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", 7000000));
                return true;
            }
            return false;
        }
        int rowCount = this.getModel().getEntryRowCount("entryentity1");
        int afterAdd = colSize * (rowCount + needToShowSize);
        if (7000000 <= afterAdd) {
            this.getView()
                    .showTipNotification(ResManager.loadResFormat(
                            "当次查询加载的单元格数量超过最大限制：%1， 加载前（%2） 加载后（%3），请调整选择的成员范围。",
                            "ExecuteAnalyseReportPlugin_31", "epm-eb-formplugin", 7000000,
                            colSize * rowCount, afterAdd));
            return true;
        }
        return false;
    }
}
