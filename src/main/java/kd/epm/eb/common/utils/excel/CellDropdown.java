/*
 * Pairs a column offset, counted from the layout's start column, with the values offered in that
 * column's cells.
 */
package kd.epm.eb.common.utils.excel;

/**
 * 一列数据单元格的下拉选项
 */
public class CellDropdown {

    private final int col;
    private final String[] options;

    public CellDropdown(int col, String[] options) {
        this.col = col;
        this.options = options;
    }

    public int getCol() {
        return col;
    }

    public String[] getOptions() {
        return options;
    }
}
