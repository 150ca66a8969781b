/*
 * Immutable record of one import error at a data row and zero-based column, with its message;
 * RelationWriteResult collects these.
 */
package kd.epm.eb.common.dimension.dimensionrelation.pojo;

/**
 * 导入数据中一个出错的单元格：数据行、列（从 0 起）与错误信息
 */
public class ErrorMark {

    private final int row;
    private final int col;
    private final String message;

    public ErrorMark(int row, int col, String message) {
        this.row = row;
        this.col = col;
        this.message = message;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getMessage() {
        return message;
    }
}
