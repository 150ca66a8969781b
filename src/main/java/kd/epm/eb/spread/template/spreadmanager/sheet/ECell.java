/*
 * Represents one spreadsheet cell: its row and column, its value, a floating flag, and an
 * insertion-ordered map of extra attributes keyed by string. Sheet creates cells through the
 * row/column constructor. The attribute map is never null, because the field starts with an empty
 * map and the setter replaces null with a new one.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表格中的一个单元格：位置、值、是否浮动单元格，及其附带的用户对象（如维度编码、成员编码与名称）
 */
public class ECell implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The position is kept on the cell as well as implied by its slot in the sheet table. setRow
     * and setCol change only these fields and do not move the cell.
     */
    private int row;
    private int col;
    private Object value;
    private boolean floatCell;
    /**
     * Insertion order is kept, so attributes come out in the order they were added.
     */
    private Map<String, Object> userObject = new LinkedHashMap<>();

    public ECell() {
    }

    public ECell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isFloatCell() {
        return floatCell;
    }

    public void setFloatCell(boolean floatCell) {
        this.floatCell = floatCell;
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public void setUserObject(Map<String, Object> userObject) {
        this.userObject = userObject == null ? new LinkedHashMap<>() : userObject;
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    /**
     * Keys stored with null values still count, so a cell whose only attribute is null reports
     * true.
     */
    public boolean hasUserObject() {
        return !userObject.isEmpty();
    }

    public void clearAllUserObject() {
        userObject.clear();
    }

    /** 单元格的值，如表格发往前端时所示 */
    @Override
    public String toString() {
        // A null value prints as the text "null", not as an empty string.
        return String.valueOf(value);
    }
}
