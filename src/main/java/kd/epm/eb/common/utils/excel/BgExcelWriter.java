/*
 * Loads an .xlsx template from the classpath, appends rows of text to its first sheet from a
 * moving row cursor, and hands the workbook to ImportAndExportUtil for a download address. Calls
 * run in order: readTemplateByClasspath, then setStarPosition, then createRow as often as needed,
 * then getDownloadUrl. Without setStarPosition the cursor starts at row 0, column 0.
 */
package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.epm.eb.business.utils.ImportAndExportUtil;

/**
 * 按类路径下的模板写 Excel：从起始位置逐行写入第一个工作表，写完存为临时文件供下载
 */
public class BgExcelWriter {

    private XSSFWorkbook workbook;
    private int rowIndex;
    private int colIndex;

    public static BgExcelWriter getInstance() {
        return new BgExcelWriter();
    }

    public BgExcelWriter readTemplateByClasspath(String path) {
        try (InputStream in = BgExcelWriter.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("template not found: " + path);
            }
            // An IOException while reading the template is rethrown unchecked, so the chained call
            // needs no throws clause.
            workbook = new XSSFWorkbook(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public XSSFWorkbook getWorkbook() {
        return workbook;
    }

    public void setStarPosition(int row, int col) {
        this.rowIndex = row;
        this.colIndex = col;
    }

    /**
     * 在当前行写入一行文本，下一行成为当前行
     */
    public void createRow(CellStyle cellStyle, List<String> values) {
        Sheet sheet = workbook.getSheetAt(0);
        // Reuses a row the template already has, so its cells outside the written columns survive;
        // createCell below replaces any cell at a written column.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        for (int i = 0; i < values.size(); i++) {
            Cell cell = row.createCell(colIndex + i);
            if (cellStyle != null) {
                cell.setCellStyle(cellStyle);
            }
            cell.setCellValue(values.get(i));
        }
        rowIndex++;
    }

    /**
     * 在当前行写入一行值（按值的文本），下一行成为当前行
     */
    public void createRow(Object[] values) {
        List<String> texts = new java.util.ArrayList<>(values.length);
        for (Object value : values) {
            // Null becomes empty text and everything else its toString, so numbers are written as
            // text.
            texts.add(value == null ? "" : value.toString());
        }
        createRow(null, texts);
    }

    public String getDownloadUrl(String fileName) {
        try {
            return ImportAndExportUtil.writeFile(workbook, fileName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
