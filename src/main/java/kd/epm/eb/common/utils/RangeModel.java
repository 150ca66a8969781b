/*
 * Serializable holder for a cell range as four inclusive column and row bounds. The setters store
 * values as given, so callers must keep each start at or below its end.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * 单元格区域：列 x_start..x_end，行 y_start..y_end（含）
 */
public class RangeModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The x bounds are columns and the y bounds are rows, matching Point.
     */
    private int x_start;
    private int x_end;
    private int y_start;
    private int y_end;

    public int getX_start() {
        return x_start;
    }

    public void setX_start(int x_start) {
        this.x_start = x_start;
    }

    public int getX_end() {
        return x_end;
    }

    public void setX_end(int x_end) {
        this.x_end = x_end;
    }

    public int getY_start() {
        return y_start;
    }

    public void setY_start(int y_start) {
        this.y_start = y_start;
    }

    public int getY_end() {
        return y_end;
    }

    public void setY_end(int y_end) {
        this.y_end = y_end;
    }
}
