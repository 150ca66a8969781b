/*
 * Applies a new dimension layout from the dimension panel to a template model and returns the
 * rebuilt panel data. The layout lists dimension numbers for the row, column and page areas.
 * doExecute first takes snapshots: the old row, column and page dimension numbers, every dimension
 * object by number, and the entries and metric members of the selected row and column partitions.
 * It then rebuilds the page and viewpoint entries, the row and column dimensions, every
 * partition's entries and the partitions' metric members. Last, it updates the hide list, filter
 * list, formulas, property-order cache and dimension view keys. The snapshots must come before the
 * rebuild, because the rebuild clears or replaces the lists they read.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPropOrderCache;
import kd.epm.eb.formplugin.template.dimpanel.helper.RawDimLayout;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 维度设置（RawDimLayout模式）
 * 接收 RawDimLayout 矩阵数据（行维度/列维度/页面维度），重建模型的行列、页面、视角维度
 */
public class DimSettingEvt extends AbstractDimPanelEvt {

    /**
     * Passes the command, form view and parent plugin unchanged to the base event.
     */
    public DimSettingEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    /**
     * Returns true on every run, because a dimension change alters the sheet's row and column
     * layout.
     */
    @Override
    protected boolean needRefreshSpread() {
        return true;
    }

    /**
     * Every exit returns panel data built from the model. When the layout or the model's area
     * range or partition setting is missing, the model is left untouched.
     */
    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        // 获取 RawDimLayout（调用方可能已设置）
        RawDimLayout rawData = param.getRawData();

        // The model is changed in place; every later step reads and writes this same object.
        ITemplateModel templateModel = getTemplateModel();

        // A null layout means there is nothing to apply, so the current panel data is returned
        // unchanged.
        if (rawData == null) {
            // 无 rawData 不做任何处理 返回数据结构
            return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
        }

        // ==================== 1. 暂存现有数据 ====================
        IAreaRangeEntry areaRange = templateModel.getAreaRangeEntry();
        IPartitionSetting partSetting = templateModel.getPartitionSetting();
        // Without an area range or a partition setting there are no rows, columns or partitions to
        // rebuild.
        if (areaRange == null || partSetting == null) {
            return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
        }

        // Metric gets special handling throughout: its members live in the partitions' metric
        // member lists, not in row or column entries.
        String metricNum = SysDimensionEnum.Metric.getNumber();

        // 暂存：调整前的维度编号集合（用于 updateDimPropOrderAfterDimSetting 删除已移除维度的属性顺序缓存）
        Set<String> oldRowDimNums = collectDimNums(areaRange.getRowdimensions());
        // These number sets are taken before rebuildRowColDims replaces the area's lists. Later
        // they let stale property-order cache entries be found.
        Set<String> oldColDimNums = collectDimNums(areaRange.getColdimensions());

        // 暂存：调整前的页面维度编号集合（用于 clearFormulasForDimsMovedToRowCol 判断哪些维度原来是页面维度）
        Set<String> oldPageDimNums = new HashSet<>(16);
        // Page and viewpoint dimensions go into one set. Both count as "was in the page area" when
        // deciding hide-list and formula clean-up.
        List<IPageDimensionEntry> oldPageEntries = templateModel.getPagemembentry();
        if (oldPageEntries != null) {
            for (IPageDimensionEntry e : oldPageEntries) {
                if (e.getDimension() != null) {
                    oldPageDimNums.add(e.getDimension().getNumber());
                }
            }
        }
        // Viewpoint dimensions join the same set, so a hidden dimension moved to rows or columns
        // is handled like a visible page dimension.
        List<IViewPointDimensionEntry> oldVpEntries = templateModel.getViewpointmembentry();
        if (oldVpEntries != null) {
            for (IViewPointDimensionEntry e : oldVpEntries) {
                if (e.getDimension() != null) {
                    oldPageDimNums.add(e.getDimension().getNumber());
                }
            }
        }

        // 从 ITemplateModel 收集所有维度对象（暂存）
        Map<String, IDimension> dimMap = collectAllDimensions(templateModel, areaRange);

        // 暂存：视点维度 entry
        List<IViewPointDimensionEntry> vpDims = templateModel.getViewpointmembentry();

        // 暂存：页面维度 entry
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();

        // 暂存：当前选中分区的 entry map（用于沿袭成员和 prop）
        Map<String, IRowColDimensionEntry> curRowPartEntryMap = collectPartitionEntries(
                findPartitionByKey(partSetting.getRowPartition(), param.getRowPartKey()),vpDims,pageDims);
        // Each map merges viewpoint and page members with the selected partition's own entries,
        // and the partition entries win. An unknown partition key falls back to the first
        // partition; a null key gives only the page and viewpoint data.
        Map<String, IRowColDimensionEntry> curColPartEntryMap = collectPartitionEntries(
                findPartitionByKey(partSetting.getColPartition(), param.getColPartKey()),vpDims,pageDims);

        // 暂存：页面区域及当前选中分区的指标成员
        List<IMetricDimMmeber> metricMembersFromPageArea = collectMetricMembersFromPageArea(templateModel);
        // These are copies, so later clearing of the partitions' metric lists does not empty the
        // snapshot used to refill them.
        List<IMetricDimMmeber> curRowPartMetricMembers = collectMetricMembersFromPartition(
                findPartitionByKey(partSetting.getRowPartition(), param.getRowPartKey()));
        List<IMetricDimMmeber> curColPartMetricMembers = collectMetricMembersFromPartition(
                findPartitionByKey(partSetting.getColPartition(), param.getColPartKey()));

        // ==================== 2. 重建模型 ====================

        // 2.1 重建页面和视点维度
        List<IViewPointDimensionEntry> newVpDims = rebuildPageAndVpDims(templateModel, rawData, dimMap, curRowPartEntryMap, curColPartEntryMap, metricNum, curRowPartMetricMembers, curColPartMetricMembers);

        // 2.2 重建行列维度
        boolean[] metricFlags = rebuildRowColDims(areaRange, rawData, dimMap, metricNum);
        // Index 0 is true when Metric is in the row layout, index 1 when it is in the column
        // layout.
        boolean metricInRow = metricFlags[0];
        boolean metricInCol = metricFlags[1];

        // 2.3 同步分区（同一 Partition 对象内，self fallback + cross fallback）
        syncPartitions(partSetting.getRowPartition(), rawData.getRow(), dimMap, curRowPartEntryMap, curColPartEntryMap);
        // For columns the maps swap roles. The column snapshot is the same-area fallback and the
        // row snapshot is the cross-area fallback.
        syncPartitions(partSetting.getColPartition(), rawData.getCol(), dimMap, curColPartEntryMap, curRowPartEntryMap);
        // 视点同步
        if(vpDims != null){
            // The model's own viewpoint list is refilled in place with the rebuilt entries. If the
            // model has no viewpoint list, the rebuilt entries are not stored anywhere.
            vpDims.clear();
            vpDims.addAll(newVpDims);
        }
        // 2.4-2.6 MetricDimMmebers 同步
        syncMetricDimMmebers(partSetting, metricInRow, metricInCol,
                metricMembersFromPageArea,
                curRowPartMetricMembers,
                curColPartMetricMembers);

        // ==================== 3. 更新辅助数据──维度设置后仍在页面区域的 隐藏维度 过滤维度   ====================
        updateHideDimAfterMove(rawData, templateModel.getHideDimStringList(), oldPageDimNums);
        // Dimensions now in the page area are taken out of the filter dimension list.
        updateFilterDimAfterMove(templateModel, rawData);

        // ==================== 4. 更新缓存及清理TemplateModel（公式、视图） ====================
        // 4.1 清除原是页面维度（且当前进入行列）的维度的公式
        clearFormulasForDimsMovedToRowCol(templateModel, oldPageDimNums, rawData);

        // 4.2 更新属性顺序缓存
        updateDimPropOrderAfterDimSetting(oldRowDimNums, rawData.getRow(), true);
        // The column cache is cleaned separately from the row cache, using the column flag.
        updateDimPropOrderAfterDimSetting(oldColDimNums, rawData.getCol(), false);

        // 维度视图key调整
        renameDimemsionViewKeys(templateModel, rawData, param.getRowPartKey(), param.getColPartKey());

        // Records in the page cache that the partitions changed during this command.
        getPageCache().put("partChange", "true");

        // The panel data is rebuilt from the changed model, so the response shows the new layout.
        return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
    }

    /**
     * 根据 RawDimLayout 的页面维度，重建 pagemembentry，并返回新的视点维度列表
     */
    private List<IViewPointDimensionEntry> rebuildPageAndVpDims(ITemplateModel templateModel, RawDimLayout rawData,
                                                                Map<String, IDimension> dimMap, Map<String, IRowColDimensionEntry> rowEntryMap,
                                                                Map<String, IRowColDimensionEntry> colEntryMap, String metricNum,
                                                                List<IMetricDimMmeber> curRowPartMetricMembers,
                                                                List<IMetricDimMmeber> curColPartMetricMembers) {
        // Goes through the page layout in order and picks an entry for each dimension. Metric
        // first reuses its old viewpoint entry. If Metric is hidden, it gets a new viewpoint
        // entry. Otherwise it reuses its page entry or gets a new one. Other dimensions reuse an
        // old viewpoint entry; if hidden, they get a new single-member viewpoint entry. Entity
        // always gets a fresh page entry with no members. Any other dimension reuses its page
        // entry or gets a new one filled from row or column members.
        List<IViewPointDimensionEntry> vpDims = templateModel.getViewpointmembentry();

        // Both maps are built before the page list is cleared below, so old entries can still be
        // reused.
        Map<String, IPageDimensionEntry> oldPageEntryMap = collectPageEntries(templateModel.getPagemembentry());
        Map<String, IViewPointDimensionEntry> oldVpEntryMap = collectVpEntries(vpDims);

        // 隐藏维度列表
        List<String> hideDimList = templateModel.getHideDimStringList();

        // 新页面维度列表
        List<IPageDimensionEntry> newPageDims = new ArrayList<>(8);
        // 新视点维度列表
        List<IViewPointDimensionEntry> newVpDims = new ArrayList<>(8);

        // 遍历新页面维度
        for (String dimNum : rawData.getPage()) {

            // Metric：已有视点沿用，隐藏时建视点，否则为页面维度
            if (metricNum.equals(dimNum)) {
                // 已有就沿袭，不存在就新建 页面设置 和 隐藏设置 里面都按一样规则
                IViewPointDimensionEntry metricVpEntry = oldVpEntryMap.get(dimNum);
                // An existing Metric viewpoint entry is kept as it is, even if Metric is also on
                // the hide list.
                if (metricVpEntry != null) {
                    newVpDims.add(metricVpEntry);
                    continue;
                }
                if (hideDimList != null && hideDimList.contains(dimNum)) {
                    // 隐藏维度的dimEntry直接新增一个vpDimEntry
                    DefaultViewPointDimensionEntry newVpEntry = new DefaultViewPointDimensionEntry();
                    newVpEntry.setDimension(dimMap.get(dimNum));
                    // Row partition members come first and column members are the fallback. For
                    // example, with no row members and column members [A, B], the new viewpoint
                    // member is A.
                    List<IMetricDimMmeber> metricSource = curRowPartMetricMembers.isEmpty() ?
                            curColPartMetricMembers : curRowPartMetricMembers;
                    if (!metricSource.isEmpty()) {
                        // A viewpoint holds one member, so only the first metric member is used.
                        // With no members at all, the entry has no member.
                        newVpEntry.setMember( metricSource.get(0));
                    }
                    newVpDims.add(newVpEntry);
                    continue;
                }
                // 从暂存的页面entry中找，不存在就新增一个默认的pageDimEntry 成员是所有的指标成员（按来源优先级）
                IPageDimensionEntry existingMetricPage = oldPageEntryMap.get(dimNum);
                // An existing Metric page entry keeps the members the user chose before.
                if (existingMetricPage != null) {
                    newPageDims.add(existingMetricPage);
                } else {
                    IDimension metricDim = dimMap.get(dimNum);
                    if (metricDim != null) {
                        DefaultPageDimensionEntry metricPageEntry = new DefaultPageDimensionEntry();
                        metricPageEntry.setDimension(metricDim);
                        // A new Metric page entry gets every metric member from the same source,
                        // row first and then column.
                        List<IMetricDimMmeber> metricMembers = curRowPartMetricMembers.isEmpty() ?
                                curColPartMetricMembers : curRowPartMetricMembers;
                        for (IMetricDimMmeber m : metricMembers) {
                            metricPageEntry.addOneMember(m);
                        }
                        newPageDims.add(metricPageEntry);
                    }
                }
                continue;
            }

            // Numbers with no known dimension object are dropped from the page area.
            IDimension dim = dimMap.get(dimNum);
            if (dim == null) {
                continue;
            }
            // vp维度有则沿用
            IViewPointDimensionEntry vpEntry = oldVpEntryMap.get(dimNum);
            // A dimension that was already a viewpoint stays one, with its old member.
            if (vpEntry != null) {
                newVpDims.add(vpEntry);
                continue;
            }
            // 隐藏维度
            if (hideDimList != null && hideDimList.contains(dimNum)) {
                DefaultViewPointDimensionEntry newVpEntry = new DefaultViewPointDimensionEntry();
                newVpEntry.setDimension(dim);
                // 从行列分区成员中找当前维度的第一个成员（过滤掉 Property/SysVar 类型成员）
                IDimensionMember firstMember = findOneMemberFromPartitions(dimNum, rowEntryMap, colEntryMap);
                if (firstMember != null) {
                    // 隐藏维度vp只保存成员（id/number/name），范围设置为单一成员
                    DefaultDimMember copiedMember = new DefaultDimMember();
                    copiedMember.setId(firstMember.getId());
                    copiedMember.setNumber(firstMember.getNumber());
                    copiedMember.setName(firstMember.getName());
                    copiedMember.setScope(RangeEnum.ONLY.getIndex());
                    newVpEntry.setMember(copiedMember);
                }
                newVpDims.add(newVpEntry);
                continue;
            }
            // Entity never reuses an old page entry and never takes members from rows or columns;
            // it always starts empty.
            boolean isEntity = SysDimensionEnum.Entity.getNumber().equals(dimNum);

            // 普通维度，沿用已存在的 或者新设置的；Entity 维度始终新建页面 entry，不带成员
            IPageDimensionEntry existing = oldPageEntryMap.get(dimNum);
            // A dimension that stayed in the page area keeps its old entry and the members in it.
            if(existing != null && !isEntity){
                newPageDims.add(existing);
            }else{
                DefaultPageDimensionEntry entry = new DefaultPageDimensionEntry();
                entry.setDimension(dim);

                if(!isEntity){
                    // 从行列分区中找当前维度的成员（过滤掉 Property/SysVar 类型成员）
                    List<IDimensionMember> members = findAllMembersFromPartitions(dimNum, rowEntryMap, colEntryMap);
                    if (!members.isEmpty()) {
                        entry.addMembers(members);
                    }
                }
                newPageDims.add(entry);
            }
        }

        // 替换 pagemembentry
        List<IPageDimensionEntry> currentPageDims = templateModel.getPagemembentry();
        // The model's page list is emptied in place; the new entries then go in through
        // addPagemembentry, in layout order.
        if (currentPageDims != null) {
            currentPageDims.clear();
        }
        newPageDims.forEach(templateModel::addPagemembentry);

        // The viewpoint list is only returned, not stored. doExecute writes it into the model
        // after the partitions are synced.
        return newVpDims;
    }

    /**
     * 从行列分区成员中找当前维度的第一个成员（过滤掉 Property/SysVar 类型）
     * 用于隐藏维度创建视点维度时的成员来源
     */
    private IDimensionMember findOneMemberFromPartitions(String dimNum,
            Map<String, IRowColDimensionEntry> rowEntryMap,
            Map<String, IRowColDimensionEntry> colEntryMap) {
        // The row entry is used when there is one; column members are checked only when rows have
        // no entry for the dimension.
        IRowColDimensionEntry entry = rowEntryMap.get(dimNum);
        if (entry == null) {
            entry = colEntryMap.get(dimNum);
        }
        if (entry == null || entry.getMembers() == null) {
            return null;
        }
        // Members whose type equals the Property or SysVar index are skipped. For example, with
        // [property member, M1, M2], M1 is returned. If every member is skipped, the result is
        // null.
        String propTypeIndex = RangeF7PropertyCataEnum.Property.getIndex();
        String sysVarTypeIndex = RangeF7PropertyCataEnum.SysVar.getIndex();
        for (IDimensionMember m : entry.getMembers()) {
            if (!propTypeIndex.equals(m.getType()) && !sysVarTypeIndex.equals(m.getType())) {
                return m;
            }
        }
        return null;
    }

    /**
     * 从行列分区成员中找当前维度的所有成员（过滤掉 Property/SysVar 类型）
     * 用于进入页面维度时保留用户在行列上选择的成员
     */
    private List<IDimensionMember> findAllMembersFromPartitions(String dimNum,
            Map<String, IRowColDimensionEntry> rowEntryMap,
            Map<String, IRowColDimensionEntry> colEntryMap) {
        // The entry is chosen the same way as in findOneMemberFromPartitions: rows first, then
        // columns. Their members are never merged.
        IRowColDimensionEntry entry = rowEntryMap.get(dimNum);
        if (entry == null) {
            entry = colEntryMap.get(dimNum);
        }
        // The immutable empty list is only read by the caller, which checks isEmpty before adding
        // anything.
        if (entry == null || entry.getMembers() == null || entry.getMembers().isEmpty()) {
            return Collections.emptyList();
        }
        // Member order is kept and only the Property and SysVar types are removed.
        List<IDimensionMember> filtered = new ArrayList<>();
        String propTypeIndex = RangeF7PropertyCataEnum.Property.getIndex();
        String sysVarTypeIndex = RangeF7PropertyCataEnum.SysVar.getIndex();
        for (IDimensionMember m : entry.getMembers()) {
            if (!propTypeIndex.equals(m.getType()) && !sysVarTypeIndex.equals(m.getType())) {
                filtered.add(m);
            }
        }
        return filtered;
    }

    /**
     * 根据 RawDimLayout 的行/列维度，重建 AreaRange 的行列维度；
     * 设置 metricInRow 标志。
     *
     * @return boolean[2]：[0] metricInRow 是否在行维，[1] metricInCol 是否在列维
     */
    private boolean[] rebuildRowColDims(IAreaRangeEntry areaRange, RawDimLayout rawData,
                                        Map<String, IDimension> dimMap, String metricNum) {
        // 行维度
        List<IDimension> newRowDims = new ArrayList<>(8);
        // Metric counts as in rows just by being listed. It always has an object in dimMap,
        // because collectAllDimensions adds one if missing.
        boolean metricInRow = false;
        for (String dimNum : rawData.getRow()) {
            if (metricNum.equals(dimNum)) {
                metricInRow = true;
            }
            IDimension dim = dimMap.get(dimNum);
            if (dim != null) {
                newRowDims.add(dim);
            }
        }
        // The area gets a new list rather than an edited one, so the old-number sets taken earlier
        // stay valid.
        areaRange.setRowdimensions(newRowDims);

        // 列维度
        List<IDimension> newColDims = new ArrayList<>();
        boolean metricInCol = false;
        for (String dimNum : rawData.getCol()) {
            if (metricNum.equals(dimNum)) {
                metricInCol = true;
            }
            IDimension dim = dimMap.get(dimNum);
            if (dim != null) {
                newColDims.add(dim);
            }
        }
        areaRange.setColdimensions(newColDims);

        // 设置 metricInRow
        if (metricInRow) {
            // Rows take priority: if Metric is listed in both rows and columns, the flag is TRUE.
            // If it is in neither, the flag is null.
            areaRange.setMetricInRow(Boolean.TRUE);
        } else if (metricInCol) {
            areaRange.setMetricInRow(Boolean.FALSE);
        } else {
            areaRange.setMetricInRow(null);
        }

        // Both flags are returned because syncMetricDimMmebers must tell "in columns" apart from
        // "in the page area".
        return new boolean[]{metricInRow, metricInCol};
    }

    // ========================= 工具方法 =========================

    /**
     * 从 ITemplateModel 收集所有维度对象（页面+视点+行列），以 number 为 key
     */
    private Map<String, IDimension> collectAllDimensions(ITemplateModel templateModel, IAreaRangeEntry areaRange) {
        // Later puts overwrite earlier ones for the same number. So a row or column dimension
        // object wins over a page or viewpoint object with that number.
        Map<String, IDimension> map = new HashMap<>(32);

        // 页面维度
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        if (pageDims != null) {
            for (IPageDimensionEntry e : pageDims) {
                if (e.getDimension() != null) {
                    map.put(e.getDimension().getNumber(), e.getDimension());
                }
            }
        }

        // 视点维度
        List<IViewPointDimensionEntry> vpDims = templateModel.getViewpointmembentry();
        if (vpDims != null) {
            for (IViewPointDimensionEntry e : vpDims) {
                if (e.getDimension() != null) {
                    map.put(e.getDimension().getNumber(), e.getDimension());
                }
            }
        }

        // 行维度
        List<IDimension> rowDims = areaRange.getRowdimensions();
        if (rowDims != null) {
            for (IDimension d : rowDims) {
                // Row and column lists are read without null checks on their elements, unlike the
                // page and viewpoint entries.
                map.put(d.getNumber(), d);
            }
        }

        // 列维度
        List<IDimension> colDims = areaRange.getColdimensions();
        if (colDims != null) {
            for (IDimension d : colDims) {
                map.put(d.getNumber(), d);
            }
        }

        // Metric（如果未出现在任何地方，仍保证可用）
        String metricNum = SysDimensionEnum.Metric.getNumber();
        // If Metric appears nowhere, a dimension with only its number set is added, so Metric in
        // the new layout always resolves.
        if (!map.containsKey(metricNum)) {
            DefaultDimension metricDim = new DefaultDimension();
            metricDim.setNumber(metricNum);
            map.put(metricNum, metricDim);
        }

        return map;
    }

    /**
     * 收集视点维度 entry，以 dimensionNumber 为 key
     */
    private Map<String, IViewPointDimensionEntry> collectVpEntries(List<IViewPointDimensionEntry> entries) {
        // Entries without a dimension are skipped. For a repeated number, the last entry wins.
        Map<String, IViewPointDimensionEntry> map = new HashMap<>(16);
        if (entries == null) {
            return map;
        }
        for (IViewPointDimensionEntry e : entries) {
            if (e.getDimension() != null) {
                map.put(e.getDimension().getNumber(), e);
            }
        }
        return map;
    }

    /**
     * 收集页面维度 entry，以 dimensionNumber 为 key
     */
    private Map<String, IPageDimensionEntry> collectPageEntries(List<IPageDimensionEntry> entries) {
        // Same keying as collectVpEntries: entries without a dimension are skipped and the last
        // duplicate wins.
        Map<String, IPageDimensionEntry> map = new HashMap<>(16);
        if (entries == null) {
            return map;
        }
        for (IPageDimensionEntry e : entries) {
            if (e.getDimension() != null) {
                map.put(e.getDimension().getNumber(), e);
            }
        }
        return map;
    }

    /**
     * 根据分区 key 查找对应的 RowColPartition
     */
    private RowColPartition findPartitionByKey(List<RowColPartition> partitions, String partKey) {
        // A null key gives null rather than the first partition. A key that matches nothing gives
        // the first partition, and an empty list gives null.
        if (partitions == null || partKey == null) {
            return null;
        }
        for (RowColPartition p : partitions) {
            if (partKey.equals(p.getRowColNumber())) {
                return p;
            }
        }
        // fallback 到第一个
        return partitions.isEmpty() ? null : partitions.get(0);
    }

    /**
     * 收集分区内所有行列维度 entry，以 dimensionNumber 为 key
     */
    private Map<String, IRowColDimensionEntry> collectPartitionEntries(RowColPartition partition,List<IViewPointDimensionEntry> vpDims,List<IPageDimensionEntry> pageDims) {
        // The put order decides priority. Viewpoint members go in first, then page members, then
        // the partition's own entries, each replacing the previous one for the same number.
        Map<String, IRowColDimensionEntry> map = new HashMap<>(16);

        // 视点和页面维度的成员也一并收集，供维度进入行列时沿袭；分区内的 entry 优先
        if(vpDims != null){
            for(IViewPointDimensionEntry vp : vpDims){
                if (vp.getDimension() == null) {
                    continue;
                }
                // A viewpoint's single member is wrapped as a row/column entry, so it can be
                // copied when the dimension moves into rows or columns.
                DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
                entry.setDimension(vp.getDimension());
                if(vp.getMember() != null){
                    entry.addOneMember(vp.getMember());
                }
                map.put(vp.getDimension().getNumber(),entry);
            }
        }
        if(pageDims != null){
            for(IPageDimensionEntry page : pageDims){
                if (page.getDimension() == null) {
                    continue;
                }
                DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
                entry.setDimension(page.getDimension());
                if(page.getMembers() != null){
                    // The page members are copied into a new list, so the wrapper does not share
                    // the page entry's list.
                    entry.setMembers(new ArrayList<>(page.getMembers()));
                }
                map.put(page.getDimension().getNumber(), entry);
            }
        }

        if (partition != null) {
            List<IRowColDimensionEntry> entries = partition.getRowColDimensionEntries();
            if (entries != null) {
                for (IRowColDimensionEntry e : entries) {
                    if (e.getDimension() != null) {
                        // Partition entries are stored as they are, not copied. syncPartitions
                        // copies them before putting them into a different partition.
                        map.put(e.getDimension().getNumber(), e);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 从分区中收集 MetricDimMmebers，返回列表副本
     */
    private List<IMetricDimMmeber> collectMetricMembersFromPartition(RowColPartition partition) {
        // With no partition, or an empty metric list, an immutable empty list is returned.
        if (partition == null) {
            return Collections.emptyList();
        }
        List<IMetricDimMmeber> members = partition.getMetricDimMmebers();
        if (members != null && !members.isEmpty()) {
            // A copy, so the snapshot survives when the partition's list is later replaced or
            // changed.
            return new ArrayList<>(members);
        }
        return Collections.emptyList();
    }

    /**
     * 更新维度属性顺序缓存：
     * 删除调整后消失的维度属性缓存（维度在旧集合中但不在新集合中）
     */
    private void updateDimPropOrderAfterDimSetting(Set<String> oldDimNums, List<String> newDimNums, boolean isRow) {
        // Only removes cache entries; dimensions that are new to the area get none here. For
        // example, old rows {A, B} and new rows [B, C] remove only A's entry.
        Set<String> newSet = new HashSet<>(newDimNums);

        // 删除消失的维度的属性顺序缓存
        for (String dimNum : oldDimNums) {
            if (!newSet.contains(dimNum)) {
                DimPropOrderCache.removeDimAndItsProps(getPageCache(), isRow, dimNum);
            }
        }
    }

    /**
     * 维度调整后更新隐藏维度列表：
     * 原为页面/视点维度、现进入行列的维度，从隐藏列表中去除
     */
    private void updateHideDimAfterMove(RawDimLayout rawData,
                                        List<String> hideDimList,
                                        Set<String> oldPageDimNums) {
        // Nothing to do when there is no hide list or it is empty.
        if (hideDimList == null || hideDimList.isEmpty()) {
            return;
        }

        // 原页面维度进入行列后，从隐藏列表中去除
        for (String dimNum : rawData.getRow()) {
            // List.remove(Object) removes only the first matching name. A dimension hidden while
            // in the page area stops being hidden once it is in rows or columns.
            if (oldPageDimNums.contains(dimNum)) {
                hideDimList.remove(dimNum);
            }
        }
        for (String dimNum : rawData.getCol()) {
            if (oldPageDimNums.contains(dimNum)) {
                hideDimList.remove(dimNum);
            }
        }
    }

    /**
     * 维度设置后，在页面维度中的维度从过滤维度列表中去除
     */
    private void updateFilterDimAfterMove(ITemplateModel templateModel, RawDimLayout rawData){
        // Page dimensions are removed from the filter list; each remove call takes out only the
        // first match.
        List<String> filterDims = templateModel.getFilterDims();
        if(filterDims != null && !filterDims.isEmpty()){
            for(String dimNum : rawData.getPage()){
                filterDims.remove(dimNum);
            }
        }
    }

    /**
     * 同步 MetricDimMmebers：
     * - metricInRow=true  → 确保行分区有指标维度明细成员（仅当不存在时从源分区沿袭，保留用户设置），列分区清空
     * - metricInCol=true  → 确保列分区有指标维度明细成员（仅当不存在时从源分区沿袭，保留用户设置），行分区清空
     * - 都不为 true       → 行列分区都清空
     */
    private void syncMetricDimMmebers(IPartitionSetting partSetting,boolean metricInRow, boolean metricInCol,List<IMetricDimMmeber> metricMembersFromPageArea,List<IMetricDimMmeber> curRowPartMetricMembers,List<IMetricDimMmeber> curColPartMetricMembers) {
        // For example, if Metric moves from columns to rows and the row partitions have no metric
        // members, they take the column snapshot's members and the column partitions are emptied.
        // If the column snapshot is also empty, the page area's Metric members are used.
        List<RowColPartition> rowPartitions = partSetting.getRowPartition();
        List<RowColPartition> colPartitions = partSetting.getColPartition();
        if (metricInRow) {
            // Metric在行上：行分区保留/创建指标成员，列分区清空
            // 行分区无指标成员时，从列分区沿袭（如果存在）或从页面区域沿袭
            List<IMetricDimMmeber> source = !curColPartMetricMembers.isEmpty() ? curColPartMetricMembers : metricMembersFromPageArea;
            ensureMetricDimMmebers(rowPartitions, source);
            clearMetricDimMmebers(colPartitions);
        } else if (metricInCol) {
            // Metric在列上：列分区保留/创建指标成员，行分区清空
            List<IMetricDimMmeber> source = !curRowPartMetricMembers.isEmpty() ? curRowPartMetricMembers : metricMembersFromPageArea;
            ensureMetricDimMmebers(colPartitions, source);
            clearMetricDimMmebers(rowPartitions);
        } else {
            // Metric在页面维度上：行列分区都清空
            clearMetricDimMmebers(rowPartitions);
            clearMetricDimMmebers(colPartitions);
        }
    }

    /**
     * 确保分区有指标维度明细成员：
     * - 如果分区已有指标成员 → 保留用户设置，不覆盖
     * - 如果分区没有指标成员 → 从源分区或页面区域沿袭，设置默认成员列表
     */
    private void ensureMetricDimMmebers(List<RowColPartition> partitions, List<IMetricDimMmeber> sourceMembers) {
        // Partitions that already have metric members keep them. Only empty or null lists are
        // filled.
        if (partitions == null) {
            return;
        }
        for (RowColPartition partition : partitions) {
            List<IMetricDimMmeber> existing = partition.getMetricDimMmebers();
            if (existing == null || existing.isEmpty()) {
                // Each partition gets its own copy, so editing one partition's list does not
                // affect the others.
                partition.setMetricDimMmebers(new ArrayList<>(sourceMembers));
            }
        }
    }

    /**
     * 从页面区域（视点或页面维度）收集指标成员，作为分区 MetricDimMmebers 的兜底来源。
     */
    private List<IMetricDimMmeber> collectMetricMembersFromPageArea(ITemplateModel templateModel) {
        // The search stops at the first Metric entry found. A Metric viewpoint with no member
        // therefore returns an empty list without checking the page entries.
        String metricNum = SysDimensionEnum.Metric.getNumber();
        List<IMetricDimMmeber> result = new ArrayList<>();

        // 先从视点维度查Metric
        List<IViewPointDimensionEntry> vpDims = templateModel.getViewpointmembentry();
        if (vpDims != null) {
            for (IViewPointDimensionEntry vp : vpDims) {
                if (vp.getDimension() != null && metricNum.equals(vp.getDimension().getNumber())) {
                    IDimensionMember member = vp.getMember();
                    if (member != null) {
                        // Each member is turned into a metric member, so the list can be put
                        // straight into a partition.
                        result.add(toMetricDimMmeber(member));
                    }
                    return result;
                }
            }
        }

        // 再从页面维度查Metric
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        if (pageDims != null) {
            for (IPageDimensionEntry page : pageDims) {
                if (page.getDimension() != null && metricNum.equals(page.getDimension().getNumber())) {
                    List<IDimensionMember> members = page.getMembers();
                    if (members != null) {
                        for (IDimensionMember m : members) {
                            result.add(toMetricDimMmeber(m));
                        }
                    }
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * 将 IDimensionMember 转换为 IMetricDimMmeber（如果已是则直接返回）
     */
    private IMetricDimMmeber toMetricDimMmeber(IDimensionMember member) {
        // Members that are already metric members are returned as they are. Others become new
        // metric members carrying only id, number and name.
        if (member instanceof IMetricDimMmeber) {
            return (IMetricDimMmeber) member;
        }
        DefaultMetricDimMmeber metricMem = new DefaultMetricDimMmeber();
        metricMem.setId(member.getId());
        metricMem.setNumber(member.getNumber());
        metricMem.setName(member.getName());
        return metricMem;
    }

    /**
     * 清空分区的 MetricDimMmebers 列表
     */
    private void clearMetricDimMmebers(List<RowColPartition> partitions) {
        if (partitions == null) {
            return;
        }
        for (RowColPartition partition : partitions) {
            // An immutable empty list is set. Later fills replace the whole list through
            // setMetricDimMmebers instead of adding to it.
            partition.setMetricDimMmebers(Collections.emptyList());
        }
    }

    /**
     * 同步行列维度到分区：
     * 在 partition entry map 中查找，找不到则新建，最终重排为 newDimOrder 中的顺序
     *
     * @param selfFallbackMap  同区域当前选中分区的 entry（含视点/页面维度），可为 null
     * @param crossFallbackMap 另一区域当前选中分区的 entry（含视点/页面维度），可为 null
     */
    private void syncPartitions(List<RowColPartition> partitions, List<String> newDimOrder,
                                Map<String, IDimension> dimMap,
                                Map<String, IRowColDimensionEntry> selfFallbackMap,
                                Map<String, IRowColDimensionEntry> crossFallbackMap) {
        // Each partition keeps its own entry for a dimension when it has one. Otherwise it copies
        // from the same-area snapshot, then from the other area's snapshot. Failing both, it
        // creates an empty entry. The entries end up in the new layout order.
        if (partitions == null) {
            return;
        }
        String metricNum = SysDimensionEnum.Metric.getNumber();
        for (RowColPartition partition : partitions) {
            // 收集该分区下所有 entry 做 partEntryMap
            Map<String, IRowColDimensionEntry> partEntryMap = new HashMap<>(16);
            // The partition's own entries are indexed first, so settings the user made in that
            // partition take priority over the snapshots.
            List<IRowColDimensionEntry> current = partition.getRowColDimensionEntries();
            if (current != null) {
                for (IRowColDimensionEntry e : current) {
                    if (e.getDimension() != null) {
                        partEntryMap.put(e.getDimension().getNumber(), e);
                    }
                }
            }
            // 重新构建 entry 列表，按 newDimOrder 顺序
            List<IRowColDimensionEntry> newEntries = new ArrayList<>(newDimOrder.size());
            for (String dimNum : newDimOrder) {
                // Metric 维度由独立机制管理（MetricDimMmebers），不作为普通维度创建 entry
                if (metricNum.equals(dimNum)) {
                    continue;
                }
                IDimension dim = dimMap.get(dimNum);
                // Numbers with no dimension object are dropped and get no entry.
                if (dim == null) {
                    continue;
                }
                // 优先从当前分区已有 entry 中找（保留用户设置）
                IRowColDimensionEntry entry = partEntryMap.get(dimNum);
                // fallback 1：同区域选中分区
                if (entry == null && selfFallbackMap != null) {
                    // A hit in the same-area snapshot can be an entry from the selected partition,
                    // or a wrapped page or viewpoint member.
                    IRowColDimensionEntry source = selfFallbackMap.get(dimNum);
                    if (source != null) {
                        // The entry is copied, not shared, so partitions that take the same
                        // snapshot entry can be edited separately.
                        entry = copyDimEntry(source, dim);
                    }
                }
                // fallback 2：跨区域fallback（行↔列之间共享属性）
                if (entry == null && crossFallbackMap != null) {
                    IRowColDimensionEntry source = crossFallbackMap.get(dimNum);
                    if (source != null) {
                        entry = copyDimEntry(source, dim);
                    }
                }
                // 新维度创建空 entry
                if (entry == null) {
                    // A dimension found in neither the partition nor either snapshot starts with
                    // no members and no settings.
                    DefaultRowColDimensionEntry newEntry = new DefaultRowColDimensionEntry();
                    newEntry.setDimension(dim);
                    entry = newEntry;
                }
                newEntries.add(entry);
            }
            // Replacing the whole list drops entries for dimensions that left this area.
            partition.setRowColDimensionEntries(newEntries);
        }
    }

    /**
     * 找出原为页面维度、现进入行列的维度，清除它们的公式。
     */
    private void clearFormulasForDimsMovedToRowCol(ITemplateModel templateModel,
                                                   Set<String> oldPageDimNums,
                                                   RawDimLayout rawData) {
        // Nothing to clear when the model has no formulas.
        Map<String, Map<String, String>> formulaMap = templateModel.getFormulaMap();
        if (formulaMap == null || formulaMap.isEmpty()) {
            return;
        }

        // 找出原来是页面维度、且现在在行列上的维度
        Set<String> movedToRowCol = new HashSet<>(16);
        // Only dimensions that were page or viewpoint dimensions before and are now in rows or
        // columns count as moved.
        for (String dimNum : rawData.getRow()) {
            if (oldPageDimNums.contains(dimNum)) {
                movedToRowCol.add(dimNum);
            }
        }
        for (String dimNum : rawData.getCol()) {
            if (oldPageDimNums.contains(dimNum)) {
                movedToRowCol.add(dimNum);
            }
        }

        if (movedToRowCol.isEmpty()) {
            return;
        }

        // 清除这些维度的公式
        for (String dimNum : movedToRowCol) {
            // 检查是否有该维度的公式
            if (!TemplateFormulaUtil.hasSetFormula(formulaMap, dimNum)) {
                // Dimensions without a formula of their own are skipped before any scan of the
                // map.
                continue;
            }
            // 收集需要清除的 formulaType：默认为维度编号，实体维度使用 ENTITY_PAGEVIEW
            String type = dimNum;
            // Entity formulas are stored under the ENTITY_PAGEVIEW type rather than under the
            // dimension number.
            if(SysDimensionEnum.Entity.getNumber().equals(dimNum)){
                // 实体维度
                type = FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber();
            }
            String formulaType = type;
            Set<String> clearKeys = new HashSet<>();
            for (Map.Entry<String, Map<String, String>> entry : formulaMap.entrySet()) {
                // Each map value holds a "formulaType" field, and entries whose type matches are
                // the ones cleared.
                if (formulaType.equals(entry.getValue().get("formulaType"))) {
                    clearKeys.add(entry.getKey());
                }
            }
            // Formulas are cleared once for each moved dimension, through the spread container and
            // the formula map.
            TemplateFormulaUtil.getInstance().clearFormulas(getPlugin().getspreadContainer(), formulaMap, clearKeys);
        }
    }

    /**
     * Collects dimension numbers into a set; a null list gives an empty set.
     */
    private Set<String> collectDimNums(List<IDimension> dims) {
        Set<String> nums = new HashSet<>();
        if (dims != null) {
            for (IDimension dim : dims) {
                nums.add(dim.getNumber());
            }
        }
        return nums;
    }

    /**
     * 复制行列维度 entry：创建新 entry，复制维度和属性设置，
     * 保留成员列表和展开信息（viewId/viewNumber/members）。
     */
    private IRowColDimensionEntry copyDimEntry(IRowColDimensionEntry source, IDimension dim) {
        // View id and view number are copied only when the source is a
        // DefaultRowColDimensionEntry. Wrapped page and viewpoint members are of that class, so
        // their view fields come along too.
        DefaultRowColDimensionEntry copy = new DefaultRowColDimensionEntry();
        copy.setDimension(dim);
        // 复制展开信息（viewId/viewNumber）
        if (source instanceof DefaultRowColDimensionEntry) {
            DefaultRowColDimensionEntry src = (DefaultRowColDimensionEntry) source;
            copy.setViewId(src.getViewId());
            copy.setViewNumber(src.getViewNumber());
        }
        // 复制成员和属性设置
        copy.setPropSettingString(source.getPropSettingString());
        copy.setExProp(source.getExProp());
        if (source.getMembers() != null) {
            // The member list is new, but the member objects in it are the same objects as in the
            // source.
            copy.setMembers(new ArrayList<>(source.getMembers()));
        }
        return copy;
    }

    /**
     * Dimension view keys look like "<dimension number>_<r or c><partition index>". For example,
     * with key "X_c1", selected column partition 1, X now in rows and 3 row partitions: X_r0, X_r1
     * and X_r2 get the view and X_c1 is removed. Keys with no suffix, and dimensions still in the
     * same area, are left alone.
     */
    private void renameDimemsionViewKeys(ITemplateModel templateModel, RawDimLayout rawData,
                                        String rowPartKey, String colPartKey) {
        Map<String, Long> dimViews = templateModel.getDimemsionViews();
        if (dimViews == null || dimViews.isEmpty()) {
            return;
        }

        // The partition setting is not null here, because doExecute returns before this call when
        // it is missing.
        IPartitionSetting partSetting = templateModel.getPartitionSetting();
        List<RowColPartition> rowPartitions = partSetting.getRowPartition();
        List<RowColPartition> colPartitions = partSetting.getColPartition();

        // 调整后的分区数量（DimSettingEvt 只重建维度，不增减分区）
        int rowCount = rowPartitions == null ? 0 : rowPartitions.size();
        // Partition counts set how many new keys a view is spread to when a dimension changes
        // area.
        int colCount = colPartitions == null ? 0 : colPartitions.size();

        // 选中区域的分区索引（用于定位 dimemsionViews 中当前选中区域对应分区的 key）
        int srcColIdx = findPartitionIndex(colPartitions, colPartKey);
        // An unmatched or null key gives index 0, so the first partition's view is the one carried
        // over.
        int srcRowIdx = findPartitionIndex(rowPartitions, rowPartKey);

        // 新布局中各区域的维度集合
        Set<String> rowDimSet = new HashSet<>(rawData.getRow());
        // Sets of new area members allow quick lookups for each key.
        Set<String> colDimSet = new HashSet<>(rawData.getCol());
        Set<String> pageDimSet = new HashSet<>(rawData.getPage());

        // Changes are collected first and applied after the loop, because changing the map while
        // iterating over it would throw ConcurrentModificationException.
        Map<String, Long> toAdd = new HashMap<>(16);
        Set<String> toRemove = new HashSet<>(16);

        for (Map.Entry<String, Long> entry : dimViews.entrySet()) {
            String key = entry.getKey();
            // The last underscore splits the key, so dimension numbers that contain underscores
            // stay whole.
            int lastUnderscore = key.lastIndexOf('_');
            // A key with no underscore, or one starting with it, has no area suffix and is
            // skipped.
            if (lastUnderscore <= 0) {
                continue;
            }
            String suffix = key.substring(lastUnderscore + 1);
            // The suffix needs an area letter plus at least one digit, such as "r0".
            if (suffix.length() < 2) {
                continue;
            }
            char areaPrefix = suffix.charAt(0);
            String indexStr = suffix.substring(1);
            // Only 'r' or 'c' followed by digits counts as a partition key; anything else is left
            // as it is.
            if ((areaPrefix != 'r' && areaPrefix != 'c')
                    || !indexStr.chars().allMatch(Character::isDigit)) {
                continue;
            }

            String dimNum = key.substring(0, lastUnderscore);
            int keyIndex = Integer.parseInt(indexStr);

            // A view from a column partition other than the selected one is removed and not
            // carried over.
            if (areaPrefix == 'c' && rowDimSet.contains(dimNum)) {
                // 原来是列维度(c)，现在是行维度，扩展到所有行分区
                if (keyIndex == srcColIdx) {
                    // 选中列分区的视图 → 扩展到所有行分区
                    Long viewId = entry.getValue();
                    for (int i = 0; i < rowCount; i++) {
                        toAdd.put(dimNum + "_r" + i, viewId);
                    }
                }
                // The old column key is always removed once the dimension is in rows.
                toRemove.add(key);

            } else if (areaPrefix == 'r' && colDimSet.contains(dimNum)) {
                // 原来是行维度(r)，现在是列维度，扩展到所有列分区
                if (keyIndex == srcRowIdx) {
                    // 选中行分区的视图 → 扩展到所有列分区
                    Long viewId = entry.getValue();
                    for (int i = 0; i < colCount; i++) {
                        toAdd.put(dimNum + "_c" + i, viewId);
                    }
                }
                // The old row key is always removed once the dimension is in columns.
                toRemove.add(key);

            } else if (areaPrefix == 'r' && pageDimSet.contains(dimNum)) {
                // 原来是行维度(r)，现在是页面维度 → 去掉 _r 后缀
                // 只保留选中行分区对应 key 的视图
                if (keyIndex == srcRowIdx) {
                    // Page keys are the bare dimension number, so only the selected row
                    // partition's view survives.
                    toAdd.put(dimNum, entry.getValue());
                }
                toRemove.add(key);

            } else if (areaPrefix == 'c' && pageDimSet.contains(dimNum)) {
                // 原来是列维度(c)，现在是页面维度 → 去掉 _c 后缀
                // 只保留选中列分区对应 key 的视图
                if (keyIndex == srcColIdx) {
                    // Same as the row case: only the selected column partition's view becomes the
                    // page key.
                    toAdd.put(dimNum, entry.getValue());
                }
                toRemove.add(key);
            }
        }

        // 应用修改
        toRemove.forEach(dimViews::remove);
        // New keys overwrite any existing value under the same key.
        dimViews.putAll(toAdd);
    }

    /**
     * Returns the index whose number equals partKey. A null key, no match, or an empty or null
     * list all give 0.
     */
    private int findPartitionIndex(List<RowColPartition> partitions, String partKey) {
        if (partitions == null || partitions.isEmpty()) {
            return 0;
        }
        if (partKey != null) {
            for (int i = 0; i < partitions.size(); i++) {
                if (partKey.equals(partitions.get(i).getRowColNumber())) {
                    return i;
                }
            }
        }
        return 0;
    }

}
