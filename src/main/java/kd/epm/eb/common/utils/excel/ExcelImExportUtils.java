/*
 * Exports header and data rows into a classpath template and reads filled-in files back, with the
 * nested Sheet telling where everything sits. Export writes title and tip at their own positions,
 * header rows from startRow and data right below them. It then adds any red error marks with
 * comments and any dropdown lists, placed relative to the first data row and startCol. Import
 * reads the first uploaded file with BgExcelReader, starting from the row after startRow, so it
 * expects one header row.
 */
package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.ErrorMark;
import kd.epm.eb.common.utils.UploadUtil;

/**
 * 按模板导出与读回导入文件：标题、说明、表头行自 startRow 起，数据紧随表头
 */
public class ExcelImExportUtils {

    private static final ExcelImExportUtils INSTANCE = new ExcelImExportUtils();

    public static ExcelImExportUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 读取第一个上传文件中表头（startRow 行）之下的数据行，每行 colCount 列
     */
    public List<String[]> read(String fileUrl, Sheet sheet) {
        List<String[]> rows = new ArrayList<>(16);
        List<InputStream> streams = UploadUtil.getFileInputStreams(fileUrl);
        // No uploaded file gives an empty list, not an error.
        if (streams.isEmpty()) {
            return rows;
        }
        try {
            BgExcelReader reader = BgExcelReader.getInstance().readByInputstream(streams.get(0));
            // With startRow 2, startCol 1 and colCount 3, this reads rows 3 onward, columns 1 to
            // 3, skipping blank rows; only the first stream is read.
            for (List<String> row : reader.readString(sheet.startRow + 1, sheet.startCol, sheet.startCol + sheet.colCount - 1)) {
                rows.add(row.toArray(new String[0]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    public String writeWithTemplate(String templatePath, String fileName, List<String[]> head, List<String[]> data, Sheet sheet) {
        return writeWithTemplate(templatePath, fileName, head, data, sheet, null, null);
    }

    public String writeWithTemplate(String templatePath, String fileName, List<String[]> head, List<String[]> data, Sheet sheet,
                                    List<ErrorMark> errorMarks, List<CellDropdown> dropdowns) {
        XSSFWorkbook workbook = BgExcelWriter.getInstance().readTemplateByClasspath(templatePath).getWorkbook();
        // The POI Sheet is fully qualified because the nested Sheet layout class shadows its name.
        org.apache.poi.ss.usermodel.Sheet sh = workbook.getSheetAt(sheet.sheetNo);
        // Title and tip are written only when set, and their positions default to row 0, column 0.
        if (sheet.title != null) {
            cell(sh, sheet.titleRow, sheet.titleCol).setCellValue(sheet.title);
        }
        if (sheet.tip != null) {
            cell(sh, sheet.tipRow, sheet.tipCol).setCellValue(sheet.tip);
        }
        int rowIndex = sheet.startRow;
        for (String[] headRow : head) {
            for (int c = 0; c < headRow.length; c++) {
                cell(sh, rowIndex, sheet.startCol + c).setCellValue(headRow[c]);
                // POI widths are in 1/256 of a character, so colWidth 10 gives 2560; each column
                // that appears in a header row gets this width.
                sh.setColumnWidth(sheet.startCol + c, sheet.colWidth * 256);
            }
            rowIndex++;
        }
        // The first row after the header block; error marks and dropdowns count from here, so mark
        // row 0 is the first data row.
        int dataStart = rowIndex;
        for (String[] dataRow : data) {
            for (int c = 0; c < dataRow.length; c++) {
                cell(sh, rowIndex, sheet.startCol + c).setCellValue(dataRow[c]);
            }
            rowIndex++;
        }
        if (errorMarks != null && !errorMarks.isEmpty()) {
            markErrors(workbook, sh, sheet, dataStart, errorMarks);
        }
        if (dropdowns != null) {
            DataValidationHelper helper = sh.getDataValidationHelper();
            for (CellDropdown dropdown : dropdowns) {
                // Covers 1000 rows from the first data row, e.g. rows 3 to 1002 when dataStart is
                // 3, so rows typed below the exported data also get the list.
                CellRangeAddressList range = new CellRangeAddressList(dataStart, dataStart + 999,
                        sheet.startCol + dropdown.getCol(), sheet.startCol + dropdown.getCol());
                sh.addValidationData(helper.createValidation(helper.createExplicitListConstraint(dropdown.getOptions()), range));
            }
        }
        try {
            // An IOException from saving is rethrown unchecked, as in
            // BgExcelWriter.getDownloadUrl.
            return ImportAndExportUtil.writeFile(workbook, fileName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 同 writeWithTemplate；出错的单元格标红并以批注写明错误
     */
    public String writeWithTemplateWithError(String templatePath, String fileName, List<String[]> head, List<String[]> data, Sheet sheet,
                                             List<ErrorMark> errorMarks, List<CellDropdown> dropdowns) {
        // Errors are marked whenever the list is non-empty.
        return writeWithTemplate(templatePath, fileName, head, data, sheet, errorMarks, dropdowns);
    }

    private static void markErrors(XSSFWorkbook workbook, org.apache.poi.ss.usermodel.Sheet sh, Sheet sheet, int dataStart, List<ErrorMark> errorMarks) {
        // One style per call is shared by all marked cells, and it replaces each cell's own style,
        // template formatting included.
        CellStyle errorStyle = workbook.createCellStyle();
        errorStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
        errorStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Drawing<?> drawing = sh.createDrawingPatriarch();
        for (ErrorMark mark : errorMarks) {
            Cell cell = cell(sh, dataStart + mark.getRow(), sheet.startCol + mark.getCol());
            cell.setCellStyle(errorStyle);
            ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
            anchor.setRow1(cell.getRowIndex());
            anchor.setCol1(cell.getColumnIndex());
            // The comment box spans two rows and three columns, starting at the marked cell.
            anchor.setRow2(cell.getRowIndex() + 2);
            anchor.setCol2(cell.getColumnIndex() + 3);
            Comment existing = cell.getCellComment();
            // A cell marked twice, or already commented in the template, keeps its comment with
            // the new message on a new line, and the anchor goes unused.
            String text = existing == null || existing.getString() == null ? mark.getMessage()
                    : existing.getString().getString() + "\n" + mark.getMessage();
            Comment comment = existing != null ? existing : drawing.createCellComment(anchor);
            comment.setString(workbook.getCreationHelper().createRichTextString(text));
            cell.setCellComment(comment);
        }
    }

    private static Cell cell(org.apache.poi.ss.usermodel.Sheet sh, int row, int col) {
        // Get-or-create keeps template rows and cells, with their styles, instead of replacing
        // them.
        Row r = sh.getRow(row) == null ? sh.createRow(row) : sh.getRow(row);
        return r.getCell(col) == null ? r.createCell(col) : r.getCell(col);
    }

    /**
     * 工作表的布局：第几个工作表，表头起始行、起始列，列数，列宽（字符数），标题与说明的位置
     */
    public static class Sheet {

        /**
         * Zero-based index of the template sheet to write; reading always uses the first sheet.
         */
        private final int sheetNo;
        /**
         * Zero-based row of the first header line; reading takes data from the row after it.
         */
        private final int startRow;
        private final int startCol;
        private final int colCount;
        /**
         * Width in characters for every header column, unless the five-argument constructor sets
         * it.
         */
        private short colWidth = 10;
        private String title;
        private String tip;
        private int titleRow;
        private int titleCol;
        private int tipRow;
        private int tipCol;

        public Sheet(int sheetNo, int startRow, int startCol, int colCount) {
            this.sheetNo = sheetNo;
            this.startRow = startRow;
            this.startCol = startCol;
            this.colCount = colCount;
        }

        public Sheet(int sheetNo, int startRow, int startCol, int colCount, short colWidth) {
            this(sheetNo, startRow, startCol, colCount);
            this.colWidth = colWidth;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public void setTitlePosition(int row, int col) {
            this.titleRow = row;
            this.titleCol = col;
        }

        public void setTipPosition(int row, int col) {
            this.tipRow = row;
            this.tipCol = col;
        }
    }
}
