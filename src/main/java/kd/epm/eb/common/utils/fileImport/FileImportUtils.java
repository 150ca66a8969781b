/*
 * Builds an XLSX import template from an ImportEntity and stores a finished workbook as a file.
 * getInstance wraps one ImportEntity, and createImportTemplate fills a single sheet from it. The
 * caller then passes the returned workbook to saveFileAsUrl. The instance holds only that
 * definition, so it can build the template again from the same entity.
 */
package kd.epm.eb.common.utils.fileImport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

/**
 * 按导入定义生成模板：第 1 行标题，第 2 行填写说明，第 3 行表头（批注为表头说明），数据自第 4 行起
 */
public class FileImportUtils {

    private final ImportEntity importEntity;

    private FileImportUtils(ImportEntity importEntity) {
        this.importEntity = importEntity;
    }

    public static FileImportUtils getInstance(ImportEntity importEntity) {
        return new FileImportUtils(importEntity);
    }

    public Workbook createImportTemplate() {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(importEntity.getSheetTitle());
        sheet.createRow(0).createCell(0).setCellValue(importEntity.getSheetTitle());
        sheet.createRow(1).createCell(0).setCellValue(importEntity.getSheetNotes());
        Row headRow = sheet.createRow(2);
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        for (Map.Entry<String, Header> entry : importEntity.getSheetHeaderMap().entrySet()) {
            // Map keys must be decimal column indices, so "0" is column A and "2" is column C; a
            // non-numeric key throws NumberFormatException and stops the build.
            int col = Integer.parseInt(entry.getKey());
            Cell cell = headRow.createCell(col);
            cell.setCellValue(entry.getValue().getTitle());
            // POI measures column width in 1/256 of a character, so 20 * 256 makes each header
            // column about 20 characters wide.
            sheet.setColumnWidth(col, 20 * 256);
            if (entry.getValue().getNote() != null) {
                // The comment box is anchored from the header row (index 2) down to row index 4,
                // and from the header's column across two columns; a null note leaves the cell
                // without a comment.
                ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
                anchor.setRow1(2);
                anchor.setCol1(col);
                anchor.setRow2(4);
                anchor.setCol2(col + 2);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(workbook.getCreationHelper().createRichTextString(entry.getValue().getNote()));
                cell.setCellComment(comment);
            }
        }
        return workbook;
    }

    /**
     * 存为临时文件，返回下载地址
     */
    public String saveFileAsUrl(Workbook workbook, String fileName) {
        try {
            return ImportAndExportUtil.writeFile(workbook, fileName);
        } catch (IOException e) {
            // The IOException is rethrown unchecked with the original as its cause, so callers
            // need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
