/*
 * Turns a stored data-unit code into its integer index.
 */
package kd.epm.eb.common.perioddistribution.domain.utils;

/**
 * 数据单位的换算
 */
public class PeriodDisScaleAndUnitUtils {

    private PeriodDisScaleAndUnitUtils() {
    }

    /** 单位值（DataUnitEnum 的索引）的文本转为整数，空或不是数字时为 0（元）。 */
    public static int getUnitInt(String unit) {
        // Only plain digit strings are parsed; "-1", "2.0", null and blank all give 0.
        if (unit == null || !unit.trim().matches("\\d+")) {
            return 0;
        }
        return Integer.parseInt(unit.trim());
    }
}
