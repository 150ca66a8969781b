/*
 * Collects import errors across a whole task. File-level errors go in one list, and sheet-level
 * errors are keyed by workbook index and then sheet name. hasError and getErrorMessages cover
 * everything gathered so far. buildErrorWorkBook, called once per file, turns the file errors
 * added since its previous call, plus that workbook's sheet errors, into an XSSF workbook stored
 * under the file name. Linked maps keep insertion order throughout.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导入错误管理：收集文件级与 sheet 级错误，按工作簿生成错误清单
 */
public class ImportErrorManager {

    private final List<String> fileErrors = new ArrayList<>(16);
    /** fileErrors 中自此起为当前文件的错误，之前的属于已生成错误清单的文件 */
    private int fileErrorStart = 0;
    /** 工作簿索引 → (sheet 名 → 错误) */
    private final Map<Integer, Map<String, List<String>>> sheetErrors = new LinkedHashMap<>(16);
    /** 文件名 → 错误清单工作簿 */
    private final Map<String, XSSFWorkbook> errorWorkBooks = new LinkedHashMap<>(16);

    public void addFileError(String error) {
        fileErrors.add(error);
    }

    public void addSheetError(int workBookIndex, String error, String sheetName) {
        sheetErrors.computeIfAbsent(workBookIndex, k -> new LinkedHashMap<>(16))
                .computeIfAbsent(sheetName, k -> new ArrayList<>(16)).add(error);
    }

    /**
     * 文件错误，与各工作簿的 sheet 错误（“sheet名：错误”）
     */
    public List<String> getErrorMessages() {
        List<String> messages = new ArrayList<>(fileErrors);
        // File errors come first, then sheet errors in workbook and sheet insertion order, each
        // prefixed with "sheetName：".
        sheetErrors.values().forEach(sheets -> sheets.forEach((sheet, errors) -> errors.forEach(error -> messages.add(sheet + "：" + error))));
        return messages;
    }

    public boolean hasError() {
        return !fileErrors.isEmpty() || !sheetErrors.isEmpty();
    }

    /**
     * 把当前文件的文件错误与该工作簿的 sheet 错误写成一张错误清单（sheet 名、错误信息）；无错误时不生成
     */
    public void buildErrorWorkBook(String fileName, int workBookIndex) {
        // This is a view of only the errors added since the last call. With five errors and a
        // start of 3, it covers indexes 3 and 4.
        List<String> fileErrors = this.fileErrors.subList(fileErrorStart, this.fileErrors.size());
        // The start advances before the early return, so errors already considered are never
        // attributed to a later file, even when no workbook is produced.
        fileErrorStart = this.fileErrors.size();
        // The default map is not stored, so a workbook without sheet errors adds no entry to
        // sheetErrors.
        Map<String, List<String>> errors = sheetErrors.getOrDefault(workBookIndex, new LinkedHashMap<>());
        if (fileErrors.isEmpty() && errors.isEmpty()) {
            return;
        }
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(ResManager.loadKDString("错误信息", "ImportErrorManager_001", "epm-eb-formplugin"));
        int rowIndex = 0;
        for (String error : fileErrors) {
            Row row = sheet.createRow(rowIndex++);
            // Column 0 holds the file name for file-level rows, but the sheet name for sheet-level
            // rows.
            row.createCell(0).setCellValue(fileName);
            row.createCell(1).setCellValue(error);
        }
        for (Map.Entry<String, List<String>> entry : errors.entrySet()) {
            for (String error : entry.getValue()) {
                Row row = sheet.createRow(rowIndex++);
                row.createCell(0).setCellValue(entry.getKey());
                row.createCell(1).setCellValue(error);
            }
        }
        // Building twice for the same file name replaces the earlier workbook.
        errorWorkBooks.put(fileName, workbook);
    }

    public Map<String, XSSFWorkbook> getErrorWorkBooks() {
        return errorWorkBooks;
    }
}
