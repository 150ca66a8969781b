/*
 * Static helpers that classify dimensions by their number.
 */
package kd.epm.eb.common.dimension;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度工具。
 */
public class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * 是否期间类维度（预算期间、期间、财年），这类维度的成员按树的顺序排列。
     */
    public static boolean isPeriodNumber(String dimNumber) {
        // The enum number is on the left of equals, so a null dimNumber gives false rather than
        // throwing.
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                || SysDimensionEnum.Period.getNumber().equals(dimNumber)
                || SysDimensionEnum.Year.getNumber().equals(dimNumber);
    }
}
