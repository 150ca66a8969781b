/*
 * A SAX handler for one worksheet's XML. startElement tracks the row and column from r attributes
 * and notes shared-string cells; characters gathers text inside v and t; endElement resolves
 * shared-string indexes and stores each cell in a ragged grid of rows. The caller sets the shared
 * strings, and optionally the cell limit, before parsing. Position and counter state persist, so
 * reusing an instance needs the setters to reset them.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 以 SAX 方式读取 xlsx 的一个 sheet：按行收集单元格文本（共享字符串已解析），
 * 单元格数超过上限时抛出业务异常。
 */
public class ExcelXlsxReader extends DefaultHandler {

    private StylesTable stylesTable;
    private SharedStrings sst;
    private final List<List<String>> currentSheetTableData = new ArrayList<>(16);
    private int curRow;
    private int curCol;
    private boolean tElement;
    private int totalCellSize;
    private int maxReadCellCount = Integer.MAX_VALUE;

    private boolean isSharedString;
    private final StringBuilder value = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if ("row".equals(name)) {
            String r = attributes.getValue("r");
            // Sheet row numbers are one-based and putCell subtracts 1, so row "1" fills index 0. A
            // row without r follows the previous one.
            curRow = r == null ? curRow + 1 : Integer.parseInt(r);
            curCol = 0;
        } else if ("c".equals(name)) {
            String ref = attributes.getValue("r");
            if (ref != null) {
                // The column comes from the cell reference: "C5" gives 2. Without r, the column
                // continues from the previous cell.
                curCol = new CellReference(ref).getCol();
            }
            // t="s" means the collected text is an index into the shared strings, not the cell's
            // value.
            isSharedString = "s".equals(attributes.getValue("t"));
            // The buffer is cleared per cell, so text never carries over from the previous cell.
            value.setLength(0);
        } else if ("v".equals(name) || "t".equals(name)) {
            tElement = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (tElement) {
            // Text may arrive in several chunks, so it is appended rather than assigned.
            value.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if ("v".equals(name) || "t".equals(name)) {
            tElement = false;
        } else if ("c".equals(name)) {
            String text = value.toString();
            // Only non-empty shared-string cells are resolved, and only when shared strings were
            // set. Numbers and inline text are kept as read.
            if (isSharedString && !text.isEmpty() && sst != null) {
                text = sst.getItemAt(Integer.parseInt(text)).getString();
            }
            putCell(curRow - 1, curCol, text);
            // Advancing here lets a following cell without an r attribute land in the next column.
            curCol++;
        }
    }

    private void putCell(int row, int col, String text) {
        // Every stored cell counts, including empty ones. The default limit of Integer.MAX_VALUE
        // means no practical cap, and the first cell past the limit throws.
        if (++totalCellSize > maxReadCellCount) {
            throw new KDBizException(ResManager.loadResFormat("单个页签的单元格数超过%1，不允许导入。", "ExcelXlsxReader_001",
                    "epm-eb-formplugin", maxReadCellCount));
        }
        // Rows are padded with empty lists, so skipped rows appear as rows with no cells.
        while (currentSheetTableData.size() <= row) {
            currentSheetTableData.add(new ArrayList<>(16));
        }
        List<String> cells = currentSheetTableData.get(row);
        // Cells are padded with nulls up to the column, so gaps in a row read back as null.
        while (cells.size() <= col) {
            cells.add(null);
        }
        cells.set(col, text);
    }

    public List<List<String>> getCurrentSheetTableData() {
        return currentSheetTableData;
    }

    public StylesTable getStylesTable() {
        return stylesTable;
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public void setSst(SharedStrings sst) {
        this.sst = sst;
    }

    public void setCurRow(int curRow) {
        this.curRow = curRow;
    }

    public void setCurCol(int curCol) {
        this.curCol = curCol;
    }

    public void setTElement(boolean tElement) {
        this.tElement = tElement;
    }

    public int getTotalCellSize() {
        return totalCellSize;
    }

    public void setTotalCellSize(int totalCellSize) {
        this.totalCellSize = totalCellSize;
    }

    public void setMaxReadCellCount(int maxReadCellCount) {
        this.maxReadCellCount = maxReadCellCount;
    }
}
