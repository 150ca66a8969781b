/*
 * Turns a template model into a laid-out sheet. Row and column partitions are expanded into member
 * lines; column headers fill the top rows, row headers fill the left columns, and values start
 * where they meet. buildReportManager rebuilds every lookup on each call: each sheet row or column
 * to its member map, the metric header position, the current page members, and the members used
 * per dimension. The getters only read that state, so they return empty or null until it has run,
 * and they hand out live collections.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 动态报表的表格管理
 */
public class EbSpreadManager implements IEbSpreadManager, Serializable {
    private static final long serialVersionUID = 1L;

    private IEBook ebook = new EBook();
    private boolean needCheckPerm = true;
    /**
     * Transient, so it is lost on Java serialization; initModelObj or buildReportManager must set
     * it again.
     */
    private transient ITemplateModel templateModel;
    /**
     * Row dimension numbers in template order. Their count is the number of header columns on the
     * left, just as the column list's count is the number of header rows.
     */
    private final List<String> rowpartitionDims = new ArrayList<>(4);
    private final List<String> colpartitionDims = new ArrayList<>(4);
    /**
     * Keyed by absolute sheet row, not by position within the expanded lines.
     */
    private final Map<Integer, Map<String, CellDimMember>> rowDimMems = new HashMap<>(16);
    private final Map<Integer, Map<String, CellDimMember>> colDimMems = new HashMap<>(16);
    private final Map<String, PageViewDimMember> pageViewDims = new LinkedHashMap<>(8);
    private final Map<String, Set<String>> dimensionWithMembers = new LinkedHashMap<>(8);
    /**
     * The header row that holds metric names, or null when Metric is not a column dimension;
     * metricColIndex plays the same role for rows.
     */
    private Integer metricRowIndex;
    private Integer metricColIndex;

    @Override
    public IEBook getEbook() {
        return ebook;
    }

    @Override
    public void setEbook(IEBook ebook) {
        this.ebook = ebook;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return null;
    }

    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    @Override
    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    @Override
    public void initModelObj(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    /** 编号为 partKey 的行（列）分区展开后的一行（列）成员是否不显示 */
    protected boolean isHidden(String partKey, Map<String, Member> line) {
        // The base version keeps every line; a subclass can override it to drop lines by partition
        // number and member map.
        return false;
    }

    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        initModelObj(templateModel);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Map<String, Long> views = templateModel.getDimensionView();
        // Everything is cleared first. expand appends to the dimension lists, so without this step
        // a rebuild would double them and mix old entries with new ones.
        rowpartitionDims.clear();
        colpartitionDims.clear();
        rowDimMems.clear();
        colDimMems.clear();
        pageViewDims.clear();
        dimensionWithMembers.clear();
        List<Map<String, CellDimMember>> rows = expand(modelCache, views, templateModel.getAreaRangeEntry().getRowdimensions(),
                templateModel.getPartitionSetting().getRowPartition(), "r", rowpartitionDims);
        List<Map<String, CellDimMember>> cols = expand(modelCache, views, templateModel.getAreaRangeEntry().getColdimensions(),
                templateModel.getPartitionSetting().getColPartition(), "c", colpartitionDims);
        // Only the first sheet is used. It is created under the template number when missing, and
        // it is cleared before writing.
        ISheet sheet = ebook.getSheet(0);
        if (sheet == null) {
            sheet = new Sheet(templateModel.getTemplateBaseInfo().getNumber());
            ebook.addSheet(sheet);
        }
        sheet.clear();
        // Column headers take one top row per column dimension, and row headers take one left
        // column per row dimension. For example, rows on Entity and Account with columns on Metric
        // put the first value cell at row 1, column 2.
        int valueRowStart = colpartitionDims.size();
        int valueColStart = rowpartitionDims.size();
        if (sheet instanceof Sheet) {
            ((Sheet) sheet).setAreaStart(0, 0, valueRowStart, valueColStart);
        }
        for (int r = 0; r < rows.size(); r++) {
            // With valueRowStart 1, the third expanded row (r = 2) is stored under sheet row 3,
            // and its headers go to row 3, columns 0 to valueColStart - 1.
            rowDimMems.put(valueRowStart + r, rows.get(r));
            for (int j = 0; j < rowpartitionDims.size(); j++) {
                writeHeader(sheet.getECell(valueRowStart + r, j), rowpartitionDims.get(j), rows.get(r), modelCache, views);
            }
        }
        for (int c = 0; c < cols.size(); c++) {
            colDimMems.put(valueColStart + c, cols.get(c));
            for (int i = 0; i < colpartitionDims.size(); i++) {
                writeHeader(sheet.getECell(i, valueColStart + c), colpartitionDims.get(i), cols.get(c), modelCache, views);
            }
        }
        String metric = SysDimensionEnum.Metric.getNumber();
        // With columns on Year and Metric, metricRowIndex is 1, the header row that holds metric
        // names. When Metric is on neither axis, both values are null.
        metricRowIndex = colpartitionDims.contains(metric) ? colpartitionDims.indexOf(metric) : null;
        metricColIndex = rowpartitionDims.contains(metric) ? rowpartitionDims.indexOf(metric) : null;
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            // A page dimension contributes its first member as current; a page dimension with no
            // members is left out of the map.
            if (!entry.getMembers().isEmpty()) {
                pageViewDims.put(entry.getDimension().getNumber(), new PageViewDimMember(entry.getMembers().get(0).getNumber()));
            }
        }
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            // Viewpoints are put after page dimensions, so a viewpoint on the same dimension
            // replaces the page value but keeps the earlier key position.
            pageViewDims.put(entry.getDimension().getNumber(), new PageViewDimMember(entry.getMember().getNumber()));
        }
        // The linked sets drop duplicates, so each dimension lists a member once, in first-seen
        // order across page or viewpoint members, then rows, then columns. Hidden lines are not
        // counted.
        pageViewDims.forEach((dim, member) -> dimensionWithMembers.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(member.getNumber()));
        for (Map<String, CellDimMember> line : rows) {
            line.forEach((dim, m) -> dimensionWithMembers.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(m.getDimMemberNumber()));
        }
        for (Map<String, CellDimMember> line : cols) {
            line.forEach((dim, m) -> dimensionWithMembers.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(m.getDimMemberNumber()));
        }
    }

    private static void writeHeader(ECell cell, String dim, Map<String, CellDimMember> line, IModelCacheHelper modelCache, Map<String, Long> views) {
        CellDimMember member = line.get(dim);
        if (member == null) {
            return;
        }
        Member m = modelCache.getMember(dim, views.get(dim), member.getDimMemberNumber());
        // When the cache has no such member, the member number is used as the display text.
        String name = m == null ? member.getDimMemberNumber() : m.getName();
        cell.setValue(name);
        cell.setUserObject("number", member.getDimMemberNumber());
        cell.setUserObject("name", name);
        cell.setUserObject("dimnumber", dim);
    }

    /**
     * 各分区的成员展开后依次排下，每行（列）为维度 → 成员（所属分区记为 prefix 加分区序号）；
     * 隐藏设置按分区编号查
     */
    private List<Map<String, CellDimMember>> expand(IModelCacheHelper modelCache, Map<String, Long> views, List<IDimension> dimensions,
                                                    List<RowColPartition> partitions, String prefix, List<String> dims) {
        // Appends to dims before looking at partitions, so every dimension is listed even when
        // partitions is null or empty and no line is produced.
        dimensions.forEach(dimension -> dims.add(dimension.getNumber()));
        List<Map<String, CellDimMember>> result = new ArrayList<>(16);
        for (int p = 0; partitions != null && p < partitions.size(); p++) {
            // The label is positional, so the second row partition is r1. partKey prefers the
            // partition's own number, such as rowpart1, and falls back to the label.
            String partition = prefix + p;
            String partKey = partitions.get(p).getRowColNumber() == null ? partition : partitions.get(p).getRowColNumber();
            List<Map<String, Member>> lines = new ArrayList<>(16);
            // Each partition is passed alone as a one-element list, so every line produced can be
            // tagged with the partition it came from.
            AbstractReportPlugin.expand(modelCache, views, dimensions, List.of(partitions.get(p)), new ArrayList<>(4), lines);
            for (Map<String, Member> line : lines) {
                if (isHidden(partKey, line)) {
                    continue;
                }
                Map<String, CellDimMember> cells = new LinkedHashMap<>(8);
                line.forEach((dim, m) -> cells.put(dim, new CellDimMember(m.getNumber(), partition, false)));
                result.add(cells);
            }
        }
        return result;
    }

    @Override
    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    @Override
    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        return rowDimMems.get(row);
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return colDimMems.get(col);
    }

    @Override
    public Map<String, PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    @Override
    public Integer getMetricRowIndex() {
        return metricRowIndex;
    }

    @Override
    public Integer getMetricColIndex() {
        return metricColIndex;
    }

    @Override
    public Map<String, Set<String>> getAlldimensionWithMembers() {
        return dimensionWithMembers;
    }
}
