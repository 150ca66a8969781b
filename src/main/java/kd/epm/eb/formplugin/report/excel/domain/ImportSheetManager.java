/*
 * Imports one sheet's parsed text grid. execute records an error for an empty sheet; otherwise
 * importCells looks up the eb_reportprocess row named by the sheet and loads its template. The
 * template's row and column dimensions are expanded into member lines, and header text is matched
 * against them. Each numeric cell is combined with the fixed members (viewpoint, hidden, page
 * members read from the sheet, and the report's entity) and saved through an OlapConnection only
 * when every member is a leaf. Errors go to the shared error manager under the current workbook
 * index. Progress is reported after every sheet, whether or not it imported.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.poi.ss.util.CellReference;

/**
 * 一个 sheet 的导入：按页签名称找到报表，把数据区的数值写入报表的单元格，并回报导入进度。
 * 页签为导出模板的格式：上方每个页面维一行（维度名、成员编码），其下为列表头与行表头（成员名称或编码）及数据。
 */
public class ImportSheetManager {

    private final String sheetName;
    private final List<List<String>> tableData;
    private final ImportBaseManager importBaseManager;
    private String fileName;

    public ImportSheetManager(String sheetName, List<List<String>> tableData, ImportBaseManager importBaseManager) {
        this.sheetName = sheetName;
        this.tableData = tableData;
        this.importBaseManager = importBaseManager;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void execute() {
        // A null grid, or one whose cells are all null or empty strings, counts as empty.
        boolean empty = tableData == null || tableData.stream().allMatch(row -> row.stream().allMatch(c -> c == null || c.isEmpty()));
        if (empty) {
            addError(ResManager.loadKDString("页签中没有数据。", "ImportSheetManager_001", "epm-eb-formplugin"));
        } else {
            importCells();
        }
        BgmReportImportDataTask task = importBaseManager.getBgmReportImportDataTask();
        int total = importBaseManager.getTotalSheetCount();
        if (task != null && total > 0) {
            // Integer percentage based on the zero-based global index: sheet index 2 of 8 reports
            // (3 × 100) / 8 = 37. A total of zero skips the report, which avoids dividing by zero.
            task.feedback((importBaseManager.getGlobalSheetIndex() + 1) * 100 / total, fileName + ":" + sheetName);
        }
    }

    private void addError(String error) {
        importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), error, sheetName);
    }

    /**
     * 页签对应的报表：范围内（体系、期间、版本、数据类型，组织为可导入的组织或当前组织）页签名为“报表名称_组织名称”的报表，
     * 当前组织的报表也可只用报表名称
     */
    private DynamicObject findReport(IModelCacheHelper modelCache) {
        // The candidate entities are the importable tree ids plus the current entity, which is
        // always included.
        Set<Long> entityIds = new HashSet<>(16);
        if (importBaseManager.getEntityTreeIds() != null) {
            entityIds.addAll(importBaseManager.getEntityTreeIds());
        }
        entityIds.add(importBaseManager.getCurrentEntityId());
        QFilter filter = new QFilter("model", "=", importBaseManager.getModelId())
                .and("period", "=", importBaseManager.getCurrentPeriodId())
                .and("version", "=", importBaseManager.getCurrentVersionId())
                .and("datatype", "=", importBaseManager.getCurrentDataTypeId())
                .and("entity", "in", entityIds);
        // Rows are ordered by id, so when several reports match the sheet name, the one with the
        // lowest id wins.
        for (DynamicObject process : QueryServiceHelper.query("eb_reportprocess", "id, template, template.name, entity", filter.toArray(), "id")) {
            Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId(), process.getLong("entity"));
            String templateName = process.getString("template.name");
            // && binds tighter than ||, so either form matches. For template "Budget" and entity
            // "East", "Budget_East" matches; for the current entity's report, plain "Budget" also
            // does.
            if (entity != null && sheetName.equals(templateName + "_" + entity.getName())
                    || Objects.equals(process.getLong("entity"), importBaseManager.getCurrentEntityId()) && sheetName.equals(templateName)) {
                return process;
            }
        }
        return null;
    }

    /**
     * 数据区的每个数值按行、列表头找到行、列成员，与视点、隐藏维、页面维及报表组织一起确定单元格；
     * 只写明细成员的单元格（非明细成员的值为其下明细之和）
     */
    private void importCells() {
        IModelCacheHelper modelCache = importBaseManager.getModelCacheHelper();
        DynamicObject process = findReport(modelCache);
        if (process == null) {
            addError(ResManager.loadKDString("没有与页签对应的报表。", "ImportSheetManager_002", "epm-eb-formplugin"));
            return;
        }
        // The template is loaded with fromDb set to true.
        ITemplateModel templateModel = TemplateModelHelper.getTemplateModel(String.valueOf(process.getLong("template")), true).getLeft();
        Map<String, Long> views = templateModel.getDimensionView();
        IPartitionSetting partitions = templateModel.getPartitionSetting();
        List<String> rowDims = new ArrayList<>(2);
        List<String> colDims = new ArrayList<>(2);
        List<Map<String, Member>> rowLines = new ArrayList<>(16);
        List<Map<String, Member>> colLines = new ArrayList<>(16);
        // expand fills rowDims and rowLines. line later reads each map by the dimension numbers in
        // rowDims. A missing partition setting passes null for both partitions.
        AbstractReportPlugin.expand(modelCache, views, templateModel.getAreaRangeEntry().getRowdimensions(),
                partitions == null ? null : partitions.getRowPartition(), rowDims, rowLines);
        AbstractReportPlugin.expand(modelCache, views, templateModel.getAreaRangeEntry().getColdimensions(),
                partitions == null ? null : partitions.getColPartition(), colDims, colLines);
        Map<String, String> fixed = new LinkedHashMap<>(16);
        // Copying into a new list keeps the template's viewpoint list unchanged when the hidden
        // dimensions are appended.
        List<IViewPointDimensionEntry> points = new ArrayList<>(templateModel.getViewpointmembentry());
        // Hidden dimensions are put after viewpoints, so when both name the same dimension the
        // hidden member wins.
        points.addAll(templateModel.getHidedimentry());
        for (IViewPointDimensionEntry point : points) {
            fixed.put(point.getDimension().getNumber(), point.getMember().getNumber());
        }
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        for (int i = 0; i < pageDims.size(); i++) {
            // Page members come from column 1 of the top rows, one row per page dimension in
            // template order. A missing cell puts null.
            fixed.put(pageDims.get(i).getDimension().getNumber(), cell(i, 1));
        }
        // The entity is written last among the fixed members, so the report's own entity overrides
        // any viewpoint or page entry for that dimension.
        Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId(), process.getLong("entity"));
        fixed.put(SysDimensionEnum.Entity.getNumber(), entity.getNumber());
        // Data starts below the page rows and the column-header rows. For example, 2 page
        // dimensions and 1 column dimension put the first data row at index 3, and headCols equals
        // the number of row dimensions.
        int headRows = pageDims.size() + colDims.size();
        int headCols = rowDims.size();
        String cube = AlgoCalcUtils.getCubeNumber(templateModel.getTemplateBaseInfo().getDatasetID());
        // try-with-resources closes the cube connection once every cell has been processed.
        try (OlapConnection connection = new OlapConnection(cube)) {
            for (int r = headRows; r < tableData.size(); r++) {
                // The row header is read across row r from column 0, one cell per row dimension.
                Map<String, Member> rowLine = line(rowLines, rowDims, r, 0, true);
                // A row whose header matches no line is skipped entirely, because rowLine stays
                // null.
                for (int c = headCols; rowLine != null && c < tableData.get(r).size(); c++) {
                    String text = cell(r, c);
                    // The column header is read down column c starting at the first row after the
                    // page rows. The match is repeated for every cell rather than cached per
                    // column.
                    Map<String, Member> colLine = line(colLines, colDims, pageDims.size(), c, false);
                    // Blank cells and cells under an unmatched column header are skipped without
                    // recording an error.
                    if (text == null || text.isEmpty() || colLine == null) {
                        continue;
                    }
                    BigDecimal value;
                    try {
                        // The text is trimmed before parsing, so " 12.5 " parses. "1,000" does
                        // not, and for row 3, column 1 the error names cell B4.
                        value = new BigDecimal(text.trim());
                    } catch (NumberFormatException e) {
                        addError(ResManager.loadResFormat("单元格%1的值不是数值。", "ImportSheetManager_003", "epm-eb-formplugin",
                                new CellReference(r, c).formatAsString()));
                        continue;
                    }
                    // Row and column members are put after the fixed ones, so they override a
                    // fixed member of the same dimension.
                    Map<String, String> members = new LinkedHashMap<>(fixed);
                    rowLine.forEach((dim, member) -> members.put(dim, member.getNumber()));
                    colLine.forEach((dim, member) -> members.put(dim, member.getNumber()));
                    // Combinations containing any non-leaf member are skipped silently, so only
                    // detail cells are written.
                    if (isLeaf(modelCache, views, members)) {
                        connection.save(members, OlapCommService.DEFAULT_MEASURE, value);
                    }
                }
            }
        }
    }

    /**
     * 表头（行表头为第 index 行从 start 列起，列表头为第 index 列从 start 行起）所示成员的行或列；成员按名称或编码对上
     */
    private Map<String, Member> line(List<Map<String, Member>> lines, List<String> dims, int first, int index, boolean row) {
        // The first line whose every header cell matches wins. With no dimensions, the first line
        // matches trivially; with no lines, the result is null.
        for (Map<String, Member> line : lines) {
            boolean match = true;
            for (int i = 0; i < dims.size() && match; i++) {
                String text = row ? cell(first, index + i) : cell(first + i, index);
                Member member = line.get(dims.get(i));
                // A header cell matches on either the member's name or its number. A null cell
                // never matches and stops checking that line.
                match = text != null && (text.equals(member.getName()) || text.equals(member.getNumber()));
            }
            if (match) {
                return line;
            }
        }
        return null;
    }

    private static boolean isLeaf(IModelCacheHelper modelCache, Map<String, Long> views, Map<String, String> members) {
        for (Map.Entry<String, String> member : members.entrySet()) {
            Member found = modelCache.getMember(member.getKey(), views.get(member.getKey()), member.getValue());
            // A member that cannot be found in its dimension's view counts as non-leaf, so the
            // cell is not saved.
            if (found == null || !found.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    private String cell(int row, int col) {
        // Out-of-range positions return null instead of throwing, because parsed rows can be
        // ragged and shorter than the header layout.
        if (row >= tableData.size() || col >= tableData.get(row).size()) {
            return null;
        }
        return tableData.get(row).get(col);
    }
}
