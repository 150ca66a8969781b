/*
 * Holds an immutable, serializable selection given by its start and end cell positions, such as B3
 * and D5. It turns those positions into row and column numbers on demand.
 */
package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;

import kd.epm.eb.common.utils.ExcelUtils;

/**
 * 表格中的选区：起止单元格位置（如 B3）
 */
public class SpreadSelector implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String startPosition;
    private final String endPosition;

    public SpreadSelector(String startPosition, String endPosition) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public String getEndPosition() {
        return endPosition;
    }

    public int getStartRow() {
        // Each getter parses the position again through ExcelUtils.pos2Point, whose y is the row
        // and x the column.
        return ExcelUtils.pos2Point(startPosition).y;
    }

    public int getStartCol() {
        return ExcelUtils.pos2Point(startPosition).x;
    }

    public int getEndRow() {
        return ExcelUtils.pos2Point(endPosition).y;
    }

    public int getEndCol() {
        return ExcelUtils.pos2Point(endPosition).x;
    }

    /** 选区，如 B3:D5 */
    public String getRect() {
        return startPosition + ":" + endPosition;
    }
}
