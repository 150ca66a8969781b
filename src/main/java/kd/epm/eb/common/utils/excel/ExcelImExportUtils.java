package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.utils.ImportAndExportUtil;

/**
 * 按模板导出 Excel：模板（类路径下的 xlsx）给出格式，表头与数据按 {@link Sheet} 的位置写入，文件存入临时文件缓存。
 */
public class ExcelImExportUtils {

    private static final ExcelImExportUtils instance = new ExcelImExportUtils();

    public static ExcelImExportUtils getInstance() {
        return instance;
    }

    /**
     * 写入表头与数据，返回下载地址
     */
    public String writeWithTemplate(String tempPath, String fileName, List<String[]> heads, List<String[]> dataList, Sheet sheet) {
        try (InputStream in = ExcelImExportUtils.class.getClassLoader().getResourceAsStream(tempPath)) {
            if (in == null) {
                throw new KDBizException("Excel template not found: " + tempPath);
            }
            try (Workbook workbook = new XSSFWorkbook(in)) {
                org.apache.poi.ss.usermodel.Sheet target = workbook.getSheetAt(sheet.getSheetIndex());
                int rowIndex = sheet.getHeadRow();
                for (String[] head : heads) {
                    writeRow(target, rowIndex++, sheet.getHeadColumn(), head);
                }
                rowIndex += sheet.getDataOffset();
                for (String[] data : dataList) {
                    writeRow(target, rowIndex++, sheet.getHeadColumn(), data);
                }
                return ImportAndExportUtil.writeFile(workbook, fileName);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeRow(org.apache.poi.ss.usermodel.Sheet target, int rowIndex, int column, String[] values) {
        Row row = target.getRow(rowIndex) == null ? target.createRow(rowIndex) : target.getRow(rowIndex);
        for (int i = 0; i < values.length; i++) {
            row.createCell(column + i).setCellValue(values[i]);
        }
    }

    /**
     * 写入位置：第几个工作表，表头的行与列，数据在表头之后再空几行
     */
    public static class Sheet {
        private final int sheetIndex;
        private final int headRow;
        private final int headColumn;
        private final int dataOffset;

        public Sheet(int sheetIndex, int headRow, int headColumn, int dataOffset) {
            this.sheetIndex = sheetIndex;
            this.headRow = headRow;
            this.headColumn = headColumn;
            this.dataOffset = dataOffset;
        }

        public int getSheetIndex() {
            return sheetIndex;
        }

        public int getHeadRow() {
            return headRow;
        }

        public int getHeadColumn() {
            return headColumn;
        }

        public int getDataOffset() {
            return dataOffset;
        }
    }
}
