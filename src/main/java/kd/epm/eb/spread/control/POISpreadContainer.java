/*
 * Export variant of the spread container. Instead of sending commands to a page, showSheet writes
 * the sheet's cell values into a POI workbook, creating an XSSF workbook on first use. The target
 * tab is named by currentSheet, so setCurrentSheet must be called before showSheet for getSheet to
 * find the tab. With no name set, values go to "Sheet1", but getSheet returns null. The other
 * fields hold export settings that are passed through accessors.
 */
package kd.epm.eb.spread.control;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出用的表格容器：把报表表格写入 POI 工作簿中以 currentSheet 命名的页签
 */
public class POISpreadContainer extends SpreadContainer {

    private Long exportLogId;
    private String fileName;
    private boolean streaming;
    private Workbook workbook;
    private String currentSheet;
    private POIHelper poiHelper;
    private String templateType;
    private boolean hasRebuild;
    private Map<Object, Object> newCellStyleMap;
    private Map<Object, Object> enumRowMap;
    private Map<Object, Object> enumColMap;
    private Map<Object, Object> enumF7RowMap;
    private Map<Object, Object> enumF7ColMap;
    private List<Object> currentCellEnumItems;

    /**
     * The inherited view stays null, so any command sent through inherited methods is silently
     * dropped.
     */
    public POISpreadContainer() {
    }

    public POISpreadContainer(Long exportLogId, String fileName, boolean streaming) {
        this.exportLogId = exportLogId;
        this.fileName = fileName;
        this.streaming = streaming;
    }

    /**
     * 重写当前页签：隐藏的行列在工作簿中也隐藏
     */
    @Override
    public void showSheet(ISheet sheet, List<Integer> hiddenRows, List<Integer> hiddenCols) {
        // A workbook supplied through setWorkbook is reused. A new one is created only when none
        // is set.
        if (workbook == null) {
            workbook = new XSSFWorkbook();
        }
        String name = currentSheet == null ? "Sheet1" : currentSheet;
        // An existing tab with the same name is removed first, so each call rewrites the tab from
        // scratch instead of merging values. This also prevents createSheet from rejecting a
        // duplicate name.
        int index = workbook.getSheetIndex(name);
        if (index >= 0) {
            workbook.removeSheetAt(index);
        }
        XSSFSheet poiSheet = (XSSFSheet) workbook.createSheet(name);
        // Only non-null values are written. BigDecimal is converted to double, so values beyond
        // double precision are rounded.
        sheet.iteratorECells(cell -> {
            Object value = cell.getValue();
            if (value != null) {
                POIHelper.setCellValue(poiSheet, cell.getRow(), cell.getCol(),
                        value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : value);
            }
        });
        if (hiddenRows != null) {
            for (Integer rowIndex : hiddenRows) {
                // Hidden rows that received no values do not exist yet, so the row is created
                // before its height is zeroed.
                Row row = poiSheet.getRow(rowIndex);
                if (row == null) {
                    row = poiSheet.createRow(rowIndex);
                }
                row.setZeroHeight(true);
            }
        }
        if (hiddenCols != null) {
            for (Integer colIndex : hiddenCols) {
                poiSheet.setColumnHidden(colIndex, true);
            }
        }
    }

    public Sheet getSheet() {
        // Returns null when no workbook exists or no tab name is set, even after showSheet has
        // written to the default tab.
        return workbook == null || currentSheet == null ? null : workbook.getSheet(currentSheet);
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }

    public String getCurrentSheet() {
        return currentSheet;
    }

    public void setCurrentSheet(String currentSheet) {
        this.currentSheet = currentSheet;
    }

    public POIHelper getPoiHelper() {
        return poiHelper;
    }

    public void setPoiHelper(POIHelper poiHelper) {
        this.poiHelper = poiHelper;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public boolean isHasRebuild() {
        return hasRebuild;
    }

    public void setHasRebuild(boolean hasRebuild) {
        this.hasRebuild = hasRebuild;
    }

    public void setNewCellStyleMap(Map<Object, Object> newCellStyleMap) {
        this.newCellStyleMap = newCellStyleMap;
    }

    public void setEnumRowMap(Map<Object, Object> enumRowMap) {
        this.enumRowMap = enumRowMap;
    }

    public void setEnumColMap(Map<Object, Object> enumColMap) {
        this.enumColMap = enumColMap;
    }

    public void setEnumF7RowMap(Map<Object, Object> enumF7RowMap) {
        this.enumF7RowMap = enumF7RowMap;
    }

    public void setEnumF7ColMap(Map<Object, Object> enumF7ColMap) {
        this.enumF7ColMap = enumF7ColMap;
    }

    public void setCurrentCellEnumItems(List<Object> currentCellEnumItems) {
        this.currentCellEnumItems = currentCellEnumItems;
    }
}
