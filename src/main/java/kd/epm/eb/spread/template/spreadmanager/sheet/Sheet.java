/*
 * Stores a sheet as a list of rows, each a list of cells that may contain null slots. The table
 * grows on demand when getECell is asked for a cell. Reads go through getECellNotAdd, which never
 * grows the table, so getValue on an empty area returns null without side effects. The area start
 * fields are plain values set together by setAreaStart and are never checked against the table
 * size.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 报表的一张表格
 */
public class Sheet implements ISheet, Serializable {
    private static final long serialVersionUID = 1L;

    private String sheetName;
    /**
     * Rows are ragged: they can differ in length and may hold null entries for cells never
     * created.
     */
    private List<List<ECell>> table = new ArrayList<>();
    private int dimRowStart;
    private int dimColStart;
    private int valueAreaRowStart;
    private int valueAreaColStart;
    private boolean styleCell;

    public Sheet() {
    }

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public List<List<ECell>> getTable() {
        return table;
    }

    public void setTable(List<List<ECell>> table) {
        // The table is stored as given, not copied, and null becomes an empty table so later reads
        // need no null check.
        this.table = table == null ? new ArrayList<>() : table;
    }

    @Override
    public Object getValue(int row, int col) {
        ECell cell = getECellNotAdd(row, col);
        return cell == null ? null : cell.getValue();
    }

    @Override
    public void setValue(int row, int col, Object value) {
        // Writing to (5, 3) on an empty sheet first adds rows 0 to 5, then pads row 5 with nulls
        // up to column 3.
        getECell(row, col).setValue(value);
    }

    @Override
    public int getRealMaxRows() {
        // Every row list counts, including empty ones added as padding, so the result is the
        // highest touched row plus one.
        return table.size();
    }

    @Override
    public int getRealMaxCols() {
        // The result is the longest row length: rows of 2, 0 and 4 slots give 4. Null rows count
        // as 0.
        int max = 0;
        for (List<ECell> cells : table) {
            max = Math.max(max, cells == null ? 0 : cells.size());
        }
        return max;
    }

    @Override
    public void clear() {
        // Drops all rows but keeps the sheet name, the area start positions and the style flag.
        table.clear();
    }

    @Override
    public ECell getECell(int row, int col) {
        // Adds empty rows until index row exists.
        while (table.size() <= row) {
            table.add(new ArrayList<>());
        }
        List<ECell> cells = table.get(row);
        // Pads this row with null slots so that index col exists; the slots in between stay null
        // until they are asked for.
        while (cells.size() <= col) {
            cells.add(null);
        }
        ECell cell = cells.get(col);
        // Only the requested slot gets a new cell, built with its own row and column, so repeated
        // calls return the same object.
        if (cell == null) {
            cell = new ECell(row, col);
            cells.set(col, cell);
        }
        return cell;
    }

    @Override
    public ECell getECellNotAdd(int row, int col) {
        // Checks every bound, including a null row list, so reading outside the grid never throws
        // or grows it. An in-range null slot is still returned as null.
        if (row < 0 || row >= table.size() || table.get(row) == null || col < 0 || col >= table.get(row).size()) {
            return null;
        }
        return table.get(row).get(col);
    }

    @Override
    public void iteratorECells(Consumer<ECell> action) {
        for (List<ECell> cells : table) {
            if (cells != null) {
                // Padding nulls are skipped, so only cells that were actually created reach the
                // action, in row-then-column order.
                cells.stream().filter(cell -> cell != null).forEach(action);
            }
        }
    }

    @Override
    public int getDimRowStart() {
        return dimRowStart;
    }

    @Override
    public int getDimColStart() {
        return dimColStart;
    }

    /** 维度表头从 (dimRowStart, dimColStart) 开始，数值区从 (valueAreaRowStart, valueAreaColStart) 开始 */
    public void setAreaStart(int dimRowStart, int dimColStart, int valueAreaRowStart, int valueAreaColStart) {
        this.dimRowStart = dimRowStart;
        this.dimColStart = dimColStart;
        this.valueAreaRowStart = valueAreaRowStart;
        this.valueAreaColStart = valueAreaColStart;
    }

    @Override
    public int getValueAreaRowStart() {
        return valueAreaRowStart;
    }

    @Override
    public int getValueAreaColStart() {
        return valueAreaColStart;
    }

    public boolean isStyleCell() {
        return styleCell;
    }

    @Override
    public void setStyleCell(boolean styleCell) {
        this.styleCell = styleCell;
    }
}
