/*
 * Contract for exporting one kind of business data as a file name plus a workbook. Its static
 * helpers write rows of objects into a sheet in the layout the import reads back. sheetOf starts a
 * new XSSF workbook, and addSheet appends further sheets to an existing one.
 */
package kd.epm.eb.business.transfer.core;

import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一种业务数据的导出：文件名和写有数据的工作簿
 */
public interface ExportHandler {

    String getFileName(Long modelId, Map<String, Object> bizParam);

    Workbook export(Long modelId, Map<String, Object> bizParam);

    /**
     * 一个工作表：首行为字段名，其后每个对象一行，值为文本
     */
    static Workbook sheetOf(String sheetName, String[] fields, Iterable<DynamicObject> rows) {
        return addSheet(new XSSFWorkbook(), sheetName, fields, rows);
    }

    /**
     * 工作簿中再加一个这样的工作表
     */
    static Workbook addSheet(Workbook workbook, String sheetName, String[] fields, Iterable<DynamicObject> rows) {
        Sheet sheet = workbook.createSheet(sheetName);
        // Row 0 holds the field names and data starts at row 1, so fields {number, name} with two
        // objects give a sheet of three rows.
        Row head = sheet.createRow(0);
        for (int i = 0; i < fields.length; i++) {
            head.createCell(i).setCellValue(fields[i]);
        }
        int rowIndex = 1;
        for (DynamicObject obj : rows) {
            Row row = sheet.createRow(rowIndex++);
            for (int i = 0; i < fields.length; i++) {
                Object value = obj.get(fields[i]);
                // Null values become empty text and everything else its String.valueOf form, so
                // every cell is a string.
                row.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
            }
        }
        return workbook;
    }
}
