/*
 * Report plugin that renders into a POISpreadContainer. When the base class asks for a spread
 * manager, it checks the sheet against maxExportSize, remembers the data area and wraps the sheet
 * in a fresh EbSpreadManager. The hide methods later scan that remembered area, add blank rows or
 * columns to the inherited hidden sets and redraw through showSheet. The workbook and export log
 * id are only stored here for the caller to read.
 */
package kd.epm.eb.formplugin.report.excel;

import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 动态报表导出：报表表格写入导出容器的工作簿，可隐藏没有数据的行与列
 */
public class POIDynamicReportProcess extends AbstractReportPlugin {

    private final Long exportLogId;
    private final String sheetName;
    private final int maxExportSize;
    private Workbook workbook;
    private RangeModel dataArea;

    public POIDynamicReportProcess(Long exportLogId, POISpreadContainer spreadContainer, String sheetName,
                                   boolean isRefreshData, int maxExportSize) {
        this.exportLogId = exportLogId;
        this.spreadContainer = spreadContainer;
        this.sheetName = sheetName;
        this.refreshData = isRefreshData;
        this.maxExportSize = maxExportSize;
    }

    @Override
    protected IEbSpreadManager createSpreadManager(ISheet sheet, RangeModel dataArea) {
        // The size check runs first, before dataArea is kept or the manager is built.
        POIFixReportProcess.checkSize(sheet, maxExportSize);
        // Kept for the hide methods; until this runs dataArea is null and both of them return
        // without doing anything.
        this.dataArea = dataArea;
        EbSpreadManager manager = new EbSpreadManager();
        manager.getEbook().addSheet(sheet);
        return manager;
    }

    /**
     * show 为 false 时隐藏数据区中没有值的行
     */
    public void hideShowEmptyRows(boolean show) {
        // Nothing to do when empty rows are to stay visible, or before a data area has been
        // supplied.
        if (show || dataArea == null) {
            return;
        }
        // Bounds are inclusive at both ends: a data area with y from 2 to 4 and x from 1 to 3
        // checks rows 2, 3 and 4 across columns 1, 2 and 3.
        for (int row = dataArea.getY_start(); row <= dataArea.getY_end(); row++) {
            boolean empty = true;
            // The scan stops at the first non-null cell; only null counts as having no value.
            for (int col = dataArea.getX_start(); col <= dataArea.getX_end() && empty; col++) {
                empty = sheet.getValue(row, col) == null;
            }
            // The contains check keeps a row that is already hidden, for instance by an earlier
            // call, from being added twice.
            if (empty && !hiddenRows.contains(row)) {
                hiddenRows.add(row);
            }
        }
        // The sheet is redrawn even when no new row was hidden.
        showSheet();
    }

    /**
     * show 为 false 时隐藏数据区中没有值的列
     */
    public void hideShowEmptyCols(boolean show) {
        if (show || dataArea == null) {
            return;
        }
        // Same scan as hideShowEmptyRows with the loops swapped: a column is hidden only when
        // every row of the data area is null in it.
        for (int col = dataArea.getX_start(); col <= dataArea.getX_end(); col++) {
            boolean empty = true;
            for (int row = dataArea.getY_start(); row <= dataArea.getY_end() && empty; row++) {
                empty = sheet.getValue(row, col) == null;
            }
            if (empty && !hiddenCols.contains(col)) {
                hiddenCols.add(col);
            }
        }
        showSheet();
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /**
     * Set only from outside; this class never creates a workbook itself.
     */
    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }
}
