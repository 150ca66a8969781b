/*
 * Loads a workbook from a stream and turns a block of its first sheet into rows of cell text; call
 * readByInputstream before readString.
 */
package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 读取导入文件（第一个工作表）的单元格文本
 */
public class BgExcelReader {

    private Workbook workbook;

    public static BgExcelReader getInstance() {
        return new BgExcelReader();
    }

    public BgExcelReader readByInputstream(InputStream inputStream) throws IOException {
        // Closes the stream once the workbook is loaded, so callers need not close it.
        try (InputStream in = inputStream) {
            workbook = WorkbookFactory.create(in);
        }
        return this;
    }

    /**
     * 从 startRow 行起，读取每行第 startCol 到 endCol 列的文本（去掉首尾空白；数值为其数字本身，如日期序号；
     * 没有值的单元格为 null），跳过整行为空的行
     */
    public List<List<String>> readString(int startRow, int startCol, int endCol) {
        Sheet sheet = workbook.getSheetAt(0);
        DataFormatter formatter = new DataFormatter();
        List<List<String>> rows = new ArrayList<>(16);
        // Rows and columns are zero-based and inclusive at both ends; rows missing from the sheet
        // are skipped.
        for (int r = startRow; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            // Every kept row has exactly endCol - startCol + 1 entries, null where a cell is
            // missing, so positions line up with columns.
            List<String> values = new ArrayList<>(endCol - startCol + 1);
            boolean blank = true;
            for (int c = startCol; c <= endCol; c++) {
                Cell cell = row.getCell(c);
                String value = text(cell, formatter);
                // A row is blank only when every cell in range is null or empty after trimming.
                blank &= value == null || value.isEmpty();
                values.add(value);
            }
            if (!blank) {
                rows.add(values);
            }
        }
        return rows;
    }

    private static String text(Cell cell, DataFormatter formatter) {
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return null;
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            // The number's own digits are kept and display formatting is dropped: 12.50 gives
            // "12.5", and 100.0 gives "100" because toPlainString avoids "1E+2".
            return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        }
        return formatter.formatCellValue(cell).trim();
    }
}
