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
     * null 为假。
     */
    public static Boolean getBoolean(Boolean value) {
        return Boolean.TRUE.equals(value);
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

    /**
     * 数值的显示：scale 为空时不改小数位；percentBoolean 时乘 100 并加“%”；halfUpBoolean 时四舍五入，否则截断。
     */
    public static String getNumberString(java.math.BigDecimal value, boolean groupBoolean, Integer scale, boolean percentBoolean, boolean halfUpBoolean) {
        if (value == null) {
            return null;
        }
        java.math.BigDecimal number = percentBoolean ? value.multiply(java.math.BigDecimal.valueOf(100)) : value;
        int digits = scale == null ? Math.max(number.scale(), 0) : scale;
        number = number.setScale(digits, halfUpBoolean ? java.math.RoundingMode.HALF_UP : java.math.RoundingMode.DOWN);
        java.text.DecimalFormat format = new java.text.DecimalFormat((groupBoolean ? "#,##0" : "0") + (digits > 0 ? "." + "0".repeat(digits) : ""));
        return format.format(number) + (percentBoolean ? "%" : "");
    }
}
