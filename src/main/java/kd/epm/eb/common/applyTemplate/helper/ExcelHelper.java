/*
 * Writes a POI workbook out through ImportAndExportUtil and fills single text cells. setCellValue
 * reuses an existing row or cell, so other cells in the row are kept.
 */
package kd.epm.eb.common.applyTemplate.helper;

import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.epm.eb.business.utils.ImportAndExportUtil;

/**
 * 工作簿写为临时文件，返回下载地址
 */
public class ExcelHelper {

    private ExcelHelper() {
    }

    /**
     * Delegates directly, so the returned address and any IOException come from
     * ImportAndExportUtil.writeFile.
     */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        return ImportAndExportUtil.writeFile(workbook, fileName);
    }

    /** 单元格写入文本（行、单元格不存在时建立），样式不为空时一并设置 */
    public static void setCellValue(Sheet sheet, CellStyle style, int rowIndex, int colIndex, String value) {
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        Cell cell = row.getCell(colIndex) == null ? row.createCell(colIndex) : row.getCell(colIndex);
        // A null style leaves any style already on the cell as it is.
        if (style != null) {
            cell.setCellStyle(style);
        }
        cell.setCellValue(value);
    }
}
