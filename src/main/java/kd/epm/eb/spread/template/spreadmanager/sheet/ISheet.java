/*
 * Defines a sparse, row-major grid of cells. getECell creates cells lazily, getECellNotAdd looks
 * them up and returns null when absent, and the interface also exposes the start positions of the
 * dimension header area and the value area.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.List;
import java.util.function.Consumer;

/**
 * 报表的一张表格：按行、列存放的单元格
 */
public interface ISheet {

    String getSheetName();

    List<List<ECell>> getTable();

    Object getValue(int row, int col);

    void setValue(int row, int col, Object value);

    /** 用到的行数（最大行号 + 1） */
    int getRealMaxRows();

    /** 用到的列数（最大列号 + 1） */
    int getRealMaxCols();

    void clear();

    /** 单元格 (row, col)，没有时新建 */
    ECell getECell(int row, int col);

    /** 单元格 (row, col)，没有时为 null */
    ECell getECellNotAdd(int row, int col);

    /** 逐个处理已有的单元格 */
    void iteratorECells(Consumer<ECell> action);

    /** 维度表头区域的起始行、列 */
    int getDimRowStart();

    int getDimColStart();

    /** 数值区域的起始行、列 */
    int getValueAreaRowStart();

    int getValueAreaColStart();

    /** 单元格带样式 */
    void setStyleCell(boolean styleCell);
}
