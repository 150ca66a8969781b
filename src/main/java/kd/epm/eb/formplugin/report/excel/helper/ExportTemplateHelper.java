/*
 * Lays out an exported report template for Excel import. Page dimension lines are inserted above
 * the report rows. A separate workbook gets a DataSource sheet with one column per row or column
 * dimension, listing the member numbers each one accepts. The same helper instance is meant to be
 * reused across sheets: otherSheetWorkBook is created on first use and kept, so each later call
 * appends columns to the right of those already written. getFloatAreaRow separately turns each
 * data area's range into Excel start and end references.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出模板：在报表上方写入页面维，另建数据源页签列出行列维可填的成员，供导入时校验
 */
public class ExportTemplateHelper {

    /** 数据验证的数据源页签 */
    public static final String dataValidSourceSheetName = "DataSource";
    /** 浮动模板的导入说明页签 */
    public static final String floatTemplateImportDescSheetName = "FloatImportDesc";
    /** 隐藏的数据验证数据源页签（前缀） */
    public static final String hiddenDataValidDataSourceSheetName = "HiddenDataSource";

    private POISpreadContainer poiSpreadContainer;
    private int taskSeq;
    /**
     * Receives the DataSource sheet. handleExportTemplateWorkbook creates it on first use and
     * reuses it afterwards, so several reports collect their sources in one sheet.
     */
    private Workbook otherSheetWorkBook;

    public ExportTemplateHelper() {
    }

    public ExportTemplateHelper(POISpreadContainer poiSpreadContainer) {
        this.poiSpreadContainer = poiSpreadContainer;
    }

    public void setPoiSpreadContainer(POISpreadContainer poiSpreadContainer) {
        this.poiSpreadContainer = poiSpreadContainer;
    }

    public POISpreadContainer getPoiSpreadContainer() {
        return poiSpreadContainer;
    }

    public void setTaskSeq(int taskSeq) {
        this.taskSeq = taskSeq;
    }

    public int getTaskSeq() {
        return taskSeq;
    }

    public Workbook getOtherSheetWorkBook() {
        return otherSheetWorkBook;
    }

    public void setOtherSheetWorkBook(Workbook otherSheetWorkBook) {
        this.otherSheetWorkBook = otherSheetWorkBook;
    }

    /**
     * 导出模板时报表上方为页面维占用的行数：每个页面维一行
     */
    public int getTemplateRowOffset(ITemplateModel templateModel) {
        // Returns one row per page dimension, e.g. three page dimensions give an offset of 3. This
        // matches the rows handleExportTemplateWorkbook inserts above the report.
        return templateModel.getPagemembentry().size();
    }

    /**
     * 行 start..end 下移 n 行
     */
    public void moveDownRow(Sheet sheet, int start, int end, int n) {
        // Does nothing for an empty range (end below start) or a sheet with no physical rows,
        // since there is nothing to shift.
        if (end >= start && sheet.getPhysicalNumberOfRows() > 0) {
            sheet.shiftRows(start, end, n);
        }
    }

    /**
     * 报表上方写入页面维（维度名、当前成员编码），数据源页签写入行列维的成员
     */
    public void handleExportTemplateWorkbook(Sheet sheet, ITemplateModel templateModel, IEbSpreadManager spreadManager,
                                             AbstractReportPlugin reportPlugin, AbstractReportPlugin noRefreshDataPlugin,
                                             IModelCacheHelper modelCacheHelper, ReportExportDataRequest request,
                                             int rowMoveCount, boolean isIncludeFilter) {
        List<IPageDimensionEntry> pageDims = templateModel.getPagemembentry();
        Map<String, String> pageMembers = reportPlugin.getPageMembers();
        // Shifts every existing row down by the number of page dimensions first, so rows 0..n-1
        // are free for the page dimension lines; with two page dimensions the old row 0 ends at
        // row 2.
        moveDownRow(sheet, 0, sheet.getLastRowNum(), pageDims.size());
        for (int i = 0; i < pageDims.size(); i++) {
            String dimNumber = pageDims.get(i).getDimension().getNumber();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // Reuses the row if one exists at this index, otherwise creates it.
            Row row = sheet.getRow(i) == null ? sheet.createRow(i) : sheet.getRow(i);
            // Falls back to the dimension number when the model cache has no such dimension.
            // Column 1 gets the current page member number, or an empty string when the plugin
            // holds none for that dimension.
            row.createCell(0).setCellValue(dimension == null ? dimNumber : dimension.getName());
            row.createCell(1).setCellValue(pageMembers.getOrDefault(dimNumber, ""));
        }
        if (otherSheetWorkBook == null) {
            otherSheetWorkBook = new XSSFWorkbook();
        }
        Sheet source = otherSheetWorkBook.getSheet(dataValidSourceSheetName);
        if (source == null) {
            source = otherSheetWorkBook.createSheet(dataValidSourceSheetName);
        }
        // getLastCellNum is one past the last filled column and negative for a row without cells,
        // so new columns start right after earlier ones: two columns already present give col = 2.
        int col = source.getRow(0) == null ? 0 : Math.max(source.getRow(0).getLastCellNum(), 0);
        // Insertion order fixes the column order, row dimensions first, then column dimensions. A
        // dimension listed in both keeps its first position, and each set drops repeated member
        // numbers.
        Map<String, Set<String>> dims = new LinkedHashMap<>(8);
        templateModel.getAreaRangeEntry().getRowdimensions().forEach(dim -> dims.put(dim.getNumber(), new LinkedHashSet<>(16)));
        templateModel.getAreaRangeEntry().getColdimensions().forEach(dim -> dims.put(dim.getNumber(), new LinkedHashSet<>(16)));
        List<RowColPartition> partitions = new java.util.ArrayList<>(8);
        // Without a partition setting no members are collected, so each dimension column gets only
        // its header.
        if (templateModel.getPartitionSetting() != null) {
            partitions.addAll(templateModel.getPartitionSetting().getRowPartition());
            partitions.addAll(templateModel.getPartitionSetting().getColPartition());
        }
        for (RowColPartition partition : partitions) {
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                String dimNumber = entry.getDimension().getNumber();
                // A partition dimension not among the row or column dimensions is appended here
                // rather than dropped.
                Set<String> numbers = dims.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16));
                for (IDimensionMember member : entry.getMembers()) {
                    // Each configured member is expanded through its scope in the template's view
                    // for that dimension, so one member with a descendant scope can contribute
                    // many numbers.
                    for (Member m : modelCacheHelper.getMemberSort(dimNumber, templateModel.getDimensionView().get(dimNumber),
                            member.getNumber(), member.getScope())) {
                        numbers.add(m.getNumber());
                    }
                }
            }
        }
        for (Map.Entry<String, Set<String>> dim : dims.entrySet()) {
            String dimNumber = dim.getKey();
            Set<String> numbers = dim.getValue();
            int rowIndex = 0;
            // Row 0 of each column holds the dimension number and the rows below hold its member
            // numbers.
            cell(source, rowIndex++, col, dimNumber);
            for (String number : numbers) {
                cell(source, rowIndex++, col, number);
            }
            col++;
        }
    }

    /**
     * Creates the row when absent and overwrites any cell already at that column.
     */
    private static void cell(Sheet sheet, int rowIndex, int col, String value) {
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        row.createCell(col).setCellValue(value);
    }

    /**
     * 各数据区域的起止单元格，如 0 → (B3, D5)
     */
    public Map<Integer, Pair<String, String>> getFloatAreaRow(List<MultiAreaManager> areaManagers) {
        // Keys are positions in the list, in list order; a null list gives an empty map.
        Map<Integer, Pair<String, String>> result = new LinkedHashMap<>(4);
        if (areaManagers == null) {
            return result;
        }
        for (int i = 0; i < areaManagers.size(); i++) {
            RangeModel range = areaManagers.get(i).getAreaRange();
            // CellReference takes the row first, so Y is the row and X the column: y_start 2 and
            // x_start 1 give B3, because indexes are zero-based while the text uses one-based row
            // numbers.
            result.put(i, Pair.of(new CellReference(range.getY_start(), range.getX_start()).formatAsString(),
                    new CellReference(range.getY_end(), range.getX_end()).formatAsString()));
        }
        return result;
    }

}
