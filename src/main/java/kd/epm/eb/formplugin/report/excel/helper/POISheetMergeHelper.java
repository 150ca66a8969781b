/*
 * Copies every sheet of a source workbook into a target workbook, reusing a target sheet of the
 * same name or creating one. For each source sheet, mergeWorkBook checks for cancellation and
 * copies sheet-level settings: default sizes, pictures, merged regions, freeze panes and list
 * validations. It then walks rows and cells, copying heights, widths, styles, values, comments and
 * outline levels. Cloned styles are cached per sheet under a source style and font index key.
 * Outline groups are collected during the walk and applied afterwards, or early when flushing is
 * requested. The caller-owned sheetColCount map carries column totals between calls so that
 * repeated data-validation source sheets are shifted right.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetFormatPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * 本类用于合并多个sheet的数据至最终的文件中
 */
public class POISheetMergeHelper {

    /**
     * Shared logger; the copy helpers log and swallow their own failures, so one bad picture,
     * merge or validation does not abort the merge.
     */
    private static final Log log = LogFactory.getLog(POISheetMergeHelper.class);

    // 从fromCell上拷贝值到新单元格cell上
    public static void copyCellValue(Cell cell, Cell fromCell) {
        // The source cell type decides both the target type and which getter is read, so the
        // target ends up with the same kind of value; text is copied as a rich string rather than
        // as plain text.
        CellType cellType = fromCell.getCellType();
        Cell toCell = cell;
        // 公式类型不设置单元格类型，由设置公式决定
        if (cellType != CellType.FORMULA) {
            toCell.setCellType(cellType);
        }
        switch (cellType) {
            case STRING:
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            case FORMULA:
                copyCtCellFormulaValue(fromCell, toCell);
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case ERROR:
                toCell.setCellValue(fromCell.getErrorCellValue());
                break;
            case BLANK:
                // setBlank removes the value while leaving the style set later untouched.
                toCell.setBlank();
                break;
            // Any other type, such as _NONE, copies no value and leaves the new cell empty.
            default:
                break;
        }
    }

    private static void copyCtCellFormulaValue(Cell fromCell, Cell toCell) {
        // getCellFormula returns the formula text without a leading "=", which is the form
        // setCellFormula expects.
        String cellformula = fromCell.getCellFormula();
        updateCtCellFormulaValue(toCell, cellformula);
    }

    private static void updateCtCellFormulaValue(Cell toCell, String cellFormula) {
        // A null formula leaves the target cell as it is.
        if (cellFormula != null) {
            // Any failure here, such as a formula that cannot be parsed in the target workbook, is
            // swallowed, so the cell keeps no formula and the merge goes on.
            try {
                toCell.removeFormula();// 清除原来的值
                toCell.setCellFormula(cellFormula);
            } catch (Exception ignored) {
                // 公式设置失败时忽略
            }
        }
    }

    /**
     * 合并其它的sheet的数据至主要的sheet中
     */
    public static void mergeWorkBook(boolean needFlush, Workbook baseWorkBook, Workbook fromWorkBook, String workbookType, Long exportLogId, int colOffset, int rowOffset, Map<String, AtomicInteger> sheetColCount) {
        // A null target makes the whole call a no-op; fromWorkBook is iterated directly, so it
        // must not be null.
        if (baseWorkBook == null) {
            return;
        }
        for (Sheet fromSheet : fromWorkBook) {

            // Kept for the flush threshold below, which compares each row index against the
            // source's last row.
            int lastRowNum = fromSheet.getLastRowNum();
            String fromSheetName = fromSheet.getSheetName();
            // Sheets without a name cannot be looked up in the target, so they are skipped.
            if (StringUtils.isEmpty(fromSheetName)) {
                continue;
            }
            Sheet sheet;
            // When a sheet of this name already exists from an earlier call, the rows are merged
            // into it instead of creating a new sheet.
            boolean copySheetExists = true;
            sheet = baseWorkBook.getSheet(fromSheetName);
            if (sheet == null) {
                copySheetExists = false;
                sheet = baseWorkBook.createSheet(fromSheetName);
            }

            // The offset is nonzero only for an existing data-validation source sheet with a
            // recorded count. For example, if the first call copied three columns into that sheet,
            // the count is 3, and the next call's column 0 lands in column 3.
            int colIndexOffset = 0;
            if (copySheetExists) {
                // The float-template import description sheet is copied only on its first merge;
                // later copies of it are dropped.
                if (fromSheetName.startsWith(ExportTemplateHelper.floatTemplateImportDescSheetName)) {
                    continue;
                }
                // 数据验证源sheet按已复制的列数偏移
                if (fromSheetName.startsWith(ExportTemplateHelper.dataValidSourceSheetName) && sheetColCount.containsKey(fromSheetName)) {
                    colIndexOffset = sheetColCount.get(fromSheetName).get();
                }
            }
            // One drawing is created per target sheet and shared by the picture copy and the
            // comment copy below.
            Drawing<?> drawingPatriarch = sheet.createDrawingPatriarch();
            // The hidden data-validation source sheet stays hidden in the result.
            if (StringUtils.isNotEmpty(fromSheetName) && fromSheetName.startsWith(ExportTemplateHelper.hiddenDataValidDataSourceSheetName)) {
                baseWorkBook.setSheetHidden(baseWorkBook.getSheetIndex(sheet), true);
            }
            // Everything inside runs under the cancellation guard. A cancel removes the sheet that
            // was being built and rethrows.
            try {
                //合并其它sheet时判断是否取消导出
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);

                //设置默认的列宽、单元格高度
                setDefaultSheetStyle(sheet, fromSheet);

                //复制图片shape
                copySheetPicture(baseWorkBook, fromSheet, drawingPatriarch);

                // 在sheet里增加合并单元格
                copyMergedRegions(sheet, fromSheet, colIndexOffset);

                // 冻结行列
                copyPaneInformation(sheet, fromSheet);

                // 复制数据验证
                copyDataValid(sheet, fromSheet);

                // style样式缓存
                Map<String, Short> styleMap = new HashMap<>(128);
                /** 列组，最后统一设置**/
                Map<Integer, Set<Integer>> colGroupLevelMap = new HashMap<>(16);
                /** 行组，最后统一设置**/
                Map<Integer, Set<Integer>> rowGroupLevelMap = new HashMap<>(16);

                // 获取全局列宽
                CTWorksheet ctWorksheet = ((XSSFSheet) fromSheet).getCTWorksheet();
                // The XML-level default column width is read because it may be fractional, whereas
                // the Sheet API reports an int.
                CTSheetFormatPr formatPr = ctWorksheet.getSheetFormatPr();
                // Zero means not set, and in that case columns at the default width are left
                // untouched below.
                double defaultColWidth = 0;
                if (formatPr != null && formatPr.isSetDefaultColWidth()) {
                    defaultColWidth = formatPr.getDefaultColWidth();
                }
                // Tracks the widest row of this sheet, counted as getLastCellNum (one past the
                // last column index).
                int colCount = 0;
                // 复制单元格
                // 由于大量导出可能耗时，在循环中判断取消导出
                int i = 0;
                for (Row fromRow : fromSheet) {
                    // i counts iterated rows, not row indices, so cancellation is checked on the
                    // 1st, 1001st, 2001st row and so on.
                    if (i++ % 1000 == 0) {
                        ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
                    }

                    if (fromRow == null) {
                        continue;
                    }

                    // Rows with no cells only get their height copied, and only when they have an
                    // outline level. They are not recorded in the row groups.
                    if (fromRow.getLastCellNum() < 1) {
                        // 当前行可能只有组及之类的元素
                        if (fromRow.getOutlineLevel() > 0) {
                            int rowIndex = fromRow.getRowNum();
                            // row new
                            Row row = sheet.getRow(rowIndex);
                            if (row == null) {
                                row = sheet.createRow(rowIndex);
                            }
                            row.setHeight(fromRow.getHeight());
                        }
                        continue;
                    }
                    int rowIndex = fromRow.getRowNum();

                    // 记录最大列数
                    if (fromRow.getLastCellNum() > colCount) {
                        // A row whose last cell is in column E (index 4) reports 5, so colCount
                        // becomes 5.
                        colCount = fromRow.getLastCellNum();
                    }
                    // row new
                    Row row = sheet.getRow(rowIndex);
                    // An existing target row is reused so that merged data joins rows already
                    // written by earlier calls.
                    if (row == null) {
                        row = sheet.createRow(rowIndex);
                    }

                    // 行样式
                    CellStyle fromRowStyle = fromRow.getRowStyle();
                    if (fromRowStyle != null) {
                        // The cache key joins style index and font index, for example "7#2". The
                        // map is created per sheet, so each distinct key is cloned once per sheet
                        // per call.
                        int fromHashCode = fromRowStyle.getIndex();
                        XSSFFont fromFont = ((XSSFCellStyle) fromRowStyle).getFont();
                        int fromFontHashCode = fromFont.getIndex();
                        Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                        if (index == null) {
                            // 创建新的style对象
                            CellStyle rowStyle = baseWorkBook.createCellStyle();
                            // cloneStyleFrom copies across workbooks, including the font, which is
                            // why a new style is created in the target rather than reusing the
                            // source one.
                            rowStyle.cloneStyleFrom(fromRowStyle);
                            row.setRowStyle(rowStyle);
                            // 保存style对象
                            styleMap.put(fromHashCode + "#" + fromFontHashCode, rowStyle.getIndex());
                        } else {
                            // 重复使用对象
                            CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                            row.setRowStyle(cellStyleAt);
                        }
                    }
                    // 复制行高
                    short height = fromRow.getHeight();
                    // The height is copied even when it is the default, so every copied row gets
                    // an explicit height.
                    row.setHeight(height);

                    // 复制行组
                    int outlineLevel = fromRow.getOutlineLevel();
                    // Rows are visited in ascending order, so each level's LinkedHashSet starts
                    // with its lowest row and ends with its highest; the group code below relies
                    // on that.
                    if (outlineLevel > 0 && rowGroupLevelMap != null) {
                        Set<Integer> integers = rowGroupLevelMap.computeIfAbsent(outlineLevel, t -> new LinkedHashSet<>(16));
                        integers.add(rowIndex);
                    }
                    // 遍历每个单元格
                    for (Cell fromCell : fromRow) {
                        if (fromCell == null) {
                            continue;
                        }
                        int colIndex = fromCell.getColumnIndex();
                        // Only cell positions and widths use the offset; outline levels are
                        // recorded by source column index.
                        int copyColINdex = colIndex + colIndexOffset;

                        // 复制列隐藏及列宽
                        boolean columnHidden = fromSheet.isColumnHidden(colIndex);
                        // Hidden state is copied only for columns that actually hold a cell in
                        // some row, and it is never unset.
                        if (columnHidden) {
                            sheet.setColumnHidden(copyColINdex, true);
                        }
                        int columnWidth = fromSheet.getColumnWidth(colIndex);
                        // Widths are in 1/256 character units. A column equal to the default (for
                        // example 8 × 256 = 2048) counts as unset and gets the XML default
                        // instead. The cast binds to defaultColWidth first, so 10.5 becomes 10 ×
                        // 256 = 2560.
                        if (columnWidth != (fromSheet.getDefaultColumnWidth() * 256)) {
                            sheet.setColumnWidth(copyColINdex, columnWidth);
                        } else {
                            if (defaultColWidth > 0) {
                                sheet.setColumnWidth(copyColINdex, (int) defaultColWidth * 256);
                            }
                        }

                        // 复制列样式
                        CellStyle fromColumnStyle = fromSheet.getColumnStyle(colIndex);
                        // Column styles share the same cache as row and cell styles, since all of
                        // them are keyed only by source indexes.
                        if (fromColumnStyle != null) {
                            int fromHashCode = fromColumnStyle.getIndex();
                            XSSFFont fromFont = ((XSSFCellStyle) fromColumnStyle).getFont();
                            int fromFontHashCode = fromFont.getIndex();
                            Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                            if (index == null) {
                                // 创建新的style对象
                                CellStyle cellStyle = baseWorkBook.createCellStyle();
                                cellStyle.cloneStyleFrom(fromColumnStyle);
                                sheet.setDefaultColumnStyle(copyColINdex, cellStyle);
                                styleMap.put(fromHashCode + "#" + fromFontHashCode, cellStyle.getIndex());
                            } else {
                                // 重复使用对象
                                CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                                sheet.setDefaultColumnStyle(copyColINdex, cellStyleAt);
                            }
                        }

                        // 创建单元格
                        Cell cell = row.createCell(copyColINdex);
                        // 复制单元格值
                        copyCellValue(cell, fromCell);
                        // A clone failure is logged and the cell keeps the default style. The key
                        // is not cached, so the next cell with that style tries again.
                        CellStyle fromCellStyle = fromCell.getCellStyle();
                        if (fromCellStyle != null) {
                            int fromHashCode = fromCellStyle.getIndex();
                            XSSFFont fromFont = ((XSSFCellStyle) fromCellStyle).getFont();
                            int fromFontHashCode = fromFont.getIndex();
                            Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                            if (index == null) {
                                // 创建新的style对象
                                CellStyle cellStyle = baseWorkBook.createCellStyle();
                                try {
                                    cellStyle.cloneStyleFrom(fromCellStyle);
                                    cell.setCellStyle(cellStyle);
                                    // 保存style对象
                                    styleMap.put(fromHashCode + "#" + fromFontHashCode, cellStyle.getIndex());
                                } catch (Exception e) {
                                    log.error(e);
                                }
                            } else {
                                // 重复使用对象
                                CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                                cell.setCellStyle(cellStyleAt);
                            }
                        }

                        // 复制批注
                        Comment fromCellComment = fromCell.getCellComment();
                        if (fromCellComment != null) {
                            // The offsets inside the cells are copied, but the anchor is pinned to
                            // the target cell, so a comment on source column 2 with offset 3 sits
                            // on column 5.
                            ClientAnchor clientAnchor = fromCellComment.getClientAnchor();
                            XSSFClientAnchor xssfClientAnchor = new XSSFClientAnchor();
                            xssfClientAnchor.setDx1(clientAnchor.getDx1());
                            xssfClientAnchor.setDx2(clientAnchor.getDx2());
                            xssfClientAnchor.setDy1(clientAnchor.getDy1());
                            xssfClientAnchor.setDy2(clientAnchor.getDy2());
                            xssfClientAnchor.setCol1(cell.getColumnIndex());
                            xssfClientAnchor.setCol2(cell.getColumnIndex());
                            xssfClientAnchor.setRow1(cell.getRowIndex());
                            xssfClientAnchor.setRow2(cell.getRowIndex());
                            RichTextString text = fromCellComment.getString();
                            try {
                                // Creation can fail, for example when the target cell already has
                                // a comment; that comment is then skipped.
                                Comment cellComment = drawingPatriarch.createCellComment(xssfClientAnchor);
                                cellComment.setString(text);
                                cell.setCellComment(cellComment);
                            } catch (IllegalArgumentException ignore) {
                                // 无法创建的批注忽略
                            }
                        }

                        // 复制列组
                        int columnOutlineLevel = fromSheet.getColumnOutlineLevel(colIndex);
                        // Column levels are gathered on every row, but the set keeps each column
                        // once, in first-seen order.
                        if (columnOutlineLevel > 0 && colGroupLevelMap != null) {
                            Set<Integer> integers = colGroupLevelMap.computeIfAbsent(columnOutlineLevel, t -> new LinkedHashSet<>(16));
                            integers.add(colIndex);
                        }
                    }

                    // 防止数据量太大，超过阈值时提前设置分组
                    if (rowIndex > 498 && needFlush) {
                        // 复制列组
                        if (colGroupLevelMap != null && !colGroupLevelMap.isEmpty()) {
                            // Once past row 498 with flushing on, pending groups are applied early
                            // because flushed rows can no longer be reached. Each group spans the
                            // first to last recorded index of its level and is collapsed at its
                            // first column.
                            for (Map.Entry<Integer, Set<Integer>> entry : colGroupLevelMap.entrySet()) {
                                List<Integer> value = new ArrayList<>(entry.getValue());
                                sheet.groupColumn(value.get(0), value.get(value.size() - 1));
                                sheet.setColumnGroupCollapsed(value.get(0), true);
                            }
                            // Setting the map to null stops any further recording (see the null
                            // checks above), so the early application happens once and the final
                            // pass skips it.
                            colGroupLevelMap = null;
                        }
                        // 复制行组
                        if (rowGroupLevelMap != null && !rowGroupLevelMap.isEmpty()) {
                            for (Map.Entry<Integer, Set<Integer>> entry : rowGroupLevelMap.entrySet()) {
                                List<Integer> value = new ArrayList<>(entry.getValue());
                                int startRow = value.get(0);
                                int endRow = value.get(value.size() - 1);
                                // Only the start of a row group is shifted by rowOffset. For
                                // example, level-1 rows 5 to 9 with rowOffset 1 give groupRow(4,
                                // 9).
                                int groupStartRow = startRow - rowOffset;
                                sheet.groupRow(groupStartRow, endRow);
                            }
                            rowGroupLevelMap = null;
                        }
                    }

                    // 控制内存占用
                    if ((sheet instanceof SXSSFSheet) && needFlush && (rowIndex > Math.min(lastRowNum, 498))) {
                        // Only streaming sheets flush. With lastRowNum 200 nothing past row 200
                        // exists, so no flush happens. With lastRowNum 2000, every row after 498
                        // is flushed out of the memory window.
                        try {
                            ((SXSSFSheet) sheet).flushRows();
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }

                // The widest row is added to the running total for this sheet name. The next call
                // uses that total as the column offset for data-validation source sheets.
                AtomicInteger colCounter = sheetColCount.computeIfAbsent(fromSheetName, k -> new AtomicInteger(0));
                colCounter.addAndGet(colCount);

                // 复制列组
                if (colGroupLevelMap != null && !colGroupLevelMap.isEmpty()) {
                    // This is the normal path when no early flush happened. The same first-to-last
                    // span and collapse rules apply.
                    for (Map.Entry<Integer, Set<Integer>> entry : colGroupLevelMap.entrySet()) {
                        List<Integer> value = new ArrayList<>(entry.getValue());
                        sheet.groupColumn(value.get(0), value.get(value.size() - 1));
                        sheet.setColumnGroupCollapsed(value.get(0), true);
                    }
                }
                // 复制行组
                if (rowGroupLevelMap != null && !rowGroupLevelMap.isEmpty()) {
                    // Row groups get the same start shift by rowOffset as in the early pass.
                    for (Map.Entry<Integer, Set<Integer>> entry : rowGroupLevelMap.entrySet()) {
                        List<Integer> value = new ArrayList<>(entry.getValue());
                        int startRow = value.get(0);
                        int endRow = value.get(value.size() - 1);
                        int groupStartRow = startRow - rowOffset;
                        sheet.groupRow(groupStartRow, endRow);
                    }
                }
            }catch (KDEpmExportCancelException e){
                // The partially built sheet is removed by name and the cancel exception is
                // rethrown, so the caller stops merging further sheets.
                log.error(e);

                int sheetIndex =  baseWorkBook.getSheetIndex(fromSheetName);
                baseWorkBook.removeSheetAt(sheetIndex);

                throw e;
            }
        }
    }



    private static void setDefaultSheetStyle(Sheet sheet, Sheet fromSheet) {
        // Copies the sheet-wide defaults. The points setter runs last, so its value is the row
        // height that ends up in effect.
        int defaultColumnWidth = fromSheet.getDefaultColumnWidth();
        short defaultRowHeight = fromSheet.getDefaultRowHeight();
        float defaultRowHeightInPoints = fromSheet.getDefaultRowHeightInPoints();
        sheet.setDefaultColumnWidth(defaultColumnWidth);
        sheet.setDefaultRowHeight(defaultRowHeight);
        sheet.setDefaultRowHeightInPoints(defaultRowHeightInPoints);
    }

    private static void copyDataValid(Sheet sheet, Sheet fromSheet) {
        // Each validation is rebuilt as a list. Explicit values are used when present; otherwise
        // formula1 becomes the list source, whatever the original constraint type. Regions are
        // copied unshifted, and any exception stops the remaining validations.
        try {
            // 获取要复制的数据有效性
            List<? extends DataValidation> dataValidations = fromSheet.getDataValidations();
            if (CollectionUtils.isNotEmpty(dataValidations)) {
                DataValidationHelper dataValidationHelper = sheet.getDataValidationHelper();
                for (DataValidation dataValidation : dataValidations) {
                    DataValidationConstraint validationConstraint = dataValidation.getValidationConstraint();
                    DataValidationConstraint explicitListConstraint = null;
                    String[] explicitListValues = validationConstraint.getExplicitListValues();
                    // 优先获取下拉框数据，只支持下拉框
                    if (explicitListValues != null && explicitListValues.length > 0) {
                        explicitListConstraint = dataValidationHelper.createExplicitListConstraint(explicitListValues);
                    } else {
                        String formula1 = validationConstraint.getFormula1();
                        explicitListConstraint = dataValidationHelper.createFormulaListConstraint(formula1);
                    }
                    if (explicitListConstraint != null) {
                        // The regions are copied so the new validation does not share the source's
                        // address list.
                        DataValidation validation = dataValidationHelper.createValidation(explicitListConstraint, dataValidation.getRegions().copy());
                        sheet.addValidationData(validation);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("copy dataValidations has exception.");
        }
    }

    /**
     * 处理图片的复制
     */
    private static void copySheetPicture(Workbook baseWorkBook, Sheet fromSheet, Drawing<?> drawingPatriarch) {
        // Only XSSFPicture shapes are copied. Their bytes are added to the target workbook and the
        // source anchor is reused as is, so pictures keep their source position. Any failure stops
        // the remaining shapes.
        try {
            Drawing<?> fromSheetDrawingPatriarch = fromSheet.getDrawingPatriarch();
            if (fromSheetDrawingPatriarch != null) {
                for (Iterator iterator = fromSheetDrawingPatriarch.iterator(); iterator.hasNext(); ) {
                    Shape shape = (Shape) iterator.next();
                    ClientAnchor anchor = (ClientAnchor) shape.getAnchor();
                    if (shape instanceof XSSFPicture) {
                        XSSFPicture xssfPicture = (XSSFPicture) shape;
                        XSSFPictureData pictureData = xssfPicture.getPictureData();
                        int pictureType = xssfPicture.getPictureData().getPictureType();
                        int pictureIndex = baseWorkBook.addPicture(pictureData.getData(), pictureType);
                        Picture picture = ((Drawing) drawingPatriarch).createPicture(anchor, pictureIndex);
                        picture.setNoFill(xssfPicture.isNoFill());
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("copy fromSheetDrawingPatriarch has exception.");
        }
    }

    private static void copyMergedRegions(Sheet sheet, Sheet fromSheet,int colOffset) {
        // Regions are shifted by the column offset only, not by rows. A region that cannot be
        // added, for example one overlapping an existing merge, is logged and skipped while the
        // rest continue.
        List<CellRangeAddress> mergedRegions = fromSheet.getMergedRegions();
        for (CellRangeAddress mergedRegion : mergedRegions) {
            try {
                CellRangeAddress newMergeRegion = mergedRegion.copy();
                newMergeRegion.setFirstColumn(mergedRegion.getFirstColumn() + colOffset);
                newMergeRegion.setLastColumn(mergedRegion.getLastColumn() + colOffset);
                sheet.addMergedRegion(newMergeRegion);
            } catch (Exception exception) {
                log.error(exception);
            }
        }
    }

    private static void copyPaneInformation(Sheet sheet, Sheet fromSheet) {
        try {
            // Only freeze panes are copied; split panes are left out.
            PaneInformation paneInformation = fromSheet.getPaneInformation();
            if (paneInformation != null) {
                boolean freezePane = paneInformation.isFreezePane();
                if (freezePane) {
                    short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
                    short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
                    short horizontalSplitTopRow = paneInformation.getHorizontalSplitTopRow();
                    short verticalSplitLeftColumn = paneInformation.getVerticalSplitLeftColumn();
                    // createFreezePane takes column split, row split, leftmost column, top row, so
                    // the vertical values describe columns and the horizontal ones describe rows.
                    sheet.createFreezePane(verticalSplitPosition, horizontalSplitPosition, verticalSplitLeftColumn, horizontalSplitTopRow);
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("copy paneInformation has exception.");
        }
    }
}
