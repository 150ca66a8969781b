package kd.epm.eb.common.utils.base;

/**
 * 常用取值转换
 */
public class KdUtils {

    private KdUtils() {
    }

    /**
     * "true"、"1" 为真，其余（含 null）为假。
     */
    public static Boolean getBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * 数值的显示：保留 scale 位小数（四舍五入），groupBoolean 时加千分位，如 1234.5 → 1,234.50；非数值原样返回。
     */
    public static String getNumberString(Object value, boolean groupBoolean, int scale) {
        if (value == null) {
            return null;
        }
        java.math.BigDecimal number;
        try {
            number = new java.math.BigDecimal(String.valueOf(value)).setScale(scale, java.math.RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return String.valueOf(value);
        }
        java.text.DecimalFormat format = new java.text.DecimalFormat((groupBoolean ? "#,##0" : "0") + (scale > 0 ? "." + "0".repeat(scale) : ""));
        return format.format(number);
    }
}
