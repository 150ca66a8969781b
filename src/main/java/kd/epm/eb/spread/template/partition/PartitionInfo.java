/*
 * Plain pair of strings that locates a data area. It has a no-argument constructor for Jackson and
 * a two-argument one for code.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;

/**
 * 数据区域的位置：起始单元格（如 "A1"）与区域范围
 */
public class PartitionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String startposition;
    private String range;

    public PartitionInfo() {
    }

    /**
     * Neither value is parsed or checked here; both are kept as the text given.
     */
    public PartitionInfo(String startposition, String range) {
        this.startposition = startposition;
        this.range = range;
    }

    public String getStartposition() {
        return startposition;
    }

    public void setStartposition(String startposition) {
        this.startposition = startposition;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
