/*
 * Reads and writes single cells of a POI sheet, turning cell contents into plain Java values and
 * back. getCellValue maps a cell's type to a String, Double, Date or Boolean. setCellValue finds
 * or creates the row and the cell before writing, so it can target any position in the sheet.
 */
package kd.epm.eb.spread.report.excel.helper;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * POI 单元格读写
 */
public class POIHelper {

    /**
     * 单元格的值：文本、数值（日期格式为日期）、布尔或公式的缓存结果；空单元格为 null
     */
    public static Object getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // Excel stores dates as numbers, so the cell's number format decides whether a
                // Date or a Double is returned.
                return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case FORMULA:
                // The formula is not evaluated here; only the result last saved in the file is
                // read. Error or blank results give null.
                switch (cell.getCachedFormulaResultType()) {
                    case NUMERIC:
                        return cell.getNumericCellValue();
                    case STRING:
                        return cell.getStringCellValue();
                    case BOOLEAN:
                        return cell.getBooleanCellValue();
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    /**
     * 写入单元格，行或单元格不存在时新建；数值写为数值，其余写为文本
     */
    public static void setCellValue(XSSFSheet sheet, int rowIndex, int colIndex, Object value) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        if (value == null) {
            // A null value clears the cell rather than writing empty text.
            cell.setBlank();
        } else if (value instanceof Number) {
            // Every number is written as a double, so a Long above 2^53, such as 9007199254740993,
            // is stored rounded.
            cell.setCellValue(value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else {
            // Any other type is written as its toString() text.
            cell.setCellValue(value.toString());
        }
    }
}
