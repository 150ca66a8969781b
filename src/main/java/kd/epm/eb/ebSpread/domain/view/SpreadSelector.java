package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;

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
}
