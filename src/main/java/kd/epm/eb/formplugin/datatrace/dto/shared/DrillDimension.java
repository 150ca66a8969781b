/*
 * Serializable bean that names one dimension by number and name; FormulaChip holds a list of these
 * as its drill dimensions.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

import java.io.Serializable;

/**
 * 下钻维度共享DTO。
 */
public class DrillDimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNum;  // 维度编码
    private String dimName;

    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }

    public String getDimName() { return dimName; }
    public void setDimName(String dimName) { this.dimName = dimName; }
}
