/*
 * Converts loosely typed values to booleans, sets control colours on a form view, and formats
 * numbers for display with BigDecimal and DecimalFormat.
 */
package kd.epm.eb.common.utils.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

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
        // Among digit strings only "1" counts, so "0", "2" and "yes" are false. "TRUE" passes
        // because the match ignores case.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * null 为假。
     */
    public static Boolean getBoolean(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * 布尔值原样，其余按其文本（"true"、"1" 为真）；null 为假。
     */
    public static Boolean getBoolean(Object value) {
        // Example: Integer 1 has the text "1" and is true, while Boolean.FALSE stays false.
        return value instanceof Boolean ? (Boolean) value : getBoolean(value == null ? null : value.toString());
    }

    /**
     * 设置控件的前景色、背景色；为 null 的一项不变。
     */
    public static void setForeOrBackColor(IFormView view, String key, String foreColor, String backColor) {
        // Only the colours given go into the metadata map, so a null leaves that colour as it is.
        Map<String, Object> metadata = new HashMap<>(2);
        if (foreColor != null) {
            metadata.put("fc", foreColor);
        }
        if (backColor != null) {
            metadata.put("bc", backColor);
        }
        view.updateControlMetadata(key, metadata);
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
            // String.valueOf gives the plain text of a number, so 1234.567 at scale 2 becomes
            // 1234.57, shown as 1,234.57 with grouping. Text such as "abc" throws
            // NumberFormatException and is returned unchanged.
            number = new java.math.BigDecimal(String.valueOf(value)).setScale(scale, java.math.RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return String.valueOf(value);
        }
        // Scale 2 with grouping gives the pattern #,##0.00. A scale of zero or less drops the
        // decimal part.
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
        // The percent is applied before rounding, so 0.12345 at scale 2 gives 12.35% with half-up
        // rounding or 12.34% when truncated.
        java.math.BigDecimal number = percentBoolean ? value.multiply(java.math.BigDecimal.valueOf(100)) : value;
        // Without a scale the number keeps its own decimal places, and a negative BigDecimal scale
        // such as that of 1E+3 is raised to 0.
        int digits = scale == null ? Math.max(number.scale(), 0) : scale;
        // DOWN cuts toward zero, so -1.239 at 2 places becomes -1.23.
        number = number.setScale(digits, halfUpBoolean ? java.math.RoundingMode.HALF_UP : java.math.RoundingMode.DOWN);
        java.text.DecimalFormat format = new java.text.DecimalFormat((groupBoolean ? "#,##0" : "0") + (digits > 0 ? "." + "0".repeat(digits) : ""));
        return format.format(number) + (percentBoolean ? "%" : "");
    }
}
