package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.Map;

/**
 * 报表的一张表格：行号 → 列号 → 单元格值
 */
public interface ISheet {

    String getSheetName();

    Map<Integer, Map<Integer, Object>> getTable();

    Object getValue(int row, int col);

    void setValue(int row, int col, Object value);

    /** 用到的行数（最大行号 + 1） */
    int getRealMaxRows();

    /** 用到的列数（最大列号 + 1） */
    int getRealMaxCols();

    void clear();
}
