/*
 * Mutable column/row pair used as cell coordinates; its public fields are written directly by the
 * range helpers.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * 表格单元格坐标：x 为列，y 为行，均从 0 开始
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        // Renders as "x:y", so (1,2) prints "1:2", not a cell name such as "B3".
        return x + ":" + y;
    }
}
