/*
 * Immutable, serializable cell rectangle: start row and column plus row and column counts.
 * SpreadContainer.setSelections sends one as the selection area.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * 单元格区域：起始行、起始列、行数、列数
 */
public class CellArea implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int row;
    private final int col;
    private final int rowCount;
    private final int colCount;

    /**
     * No checks are made, so zero or negative counts are stored as given.
     */
    public CellArea(int row, int col, int rowCount, int colCount) {
        this.row = row;
        this.col = col;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }
}
