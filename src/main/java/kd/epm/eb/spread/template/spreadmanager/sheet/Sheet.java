package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * 报表的一张表格
 */
public class Sheet implements ISheet, Serializable {
    private static final long serialVersionUID = 1L;

    private String sheetName;
    private final Map<Integer, Map<Integer, Object>> table = new TreeMap<>();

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
    public Map<Integer, Map<Integer, Object>> getTable() {
        return table;
    }

    @Override
    public Object getValue(int row, int col) {
        Map<Integer, Object> cells = table.get(row);
        return cells == null ? null : cells.get(col);
    }

    @Override
    public void setValue(int row, int col, Object value) {
        table.computeIfAbsent(row, k -> new TreeMap<>()).put(col, value);
    }

    @Override
    public int getRealMaxRows() {
        return table.isEmpty() ? 0 : ((TreeMap<Integer, Map<Integer, Object>>) table).lastKey() + 1;
    }

    @Override
    public int getRealMaxCols() {
        int max = 0;
        for (Map<Integer, Object> cells : table.values()) {
            if (!cells.isEmpty()) {
                max = Math.max(max, ((TreeMap<Integer, Object>) cells).lastKey() + 1);
            }
        }
        return max;
    }

    @Override
    public void clear() {
        table.clear();
    }
}
