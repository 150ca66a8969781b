package kd.epm.eb.common.utils;

/**
 * 度量成员的格式
 */
public class MetricUtils {

    private MetricUtils() {
    }

    /** 小数位数对应的数值格式，如 2 → "#,##0.00"，0 → "#,##0" */
    public static String decimal2FormatStr(int decimalNum) {
        return decimalNum > 0 ? "#,##0." + "0".repeat(decimalNum) : "#,##0";
    }

    /** 数值格式中的小数位数，如 "#,##0.00" → 2，"0.0%" → 1，没有小数点时为 0 */
    public static int formatStr2Decimal(String format) {
        if (format == null || format.indexOf('.') < 0) {
            return 0;
        }
        int count = 0;
        for (char c : format.substring(format.indexOf('.') + 1).toCharArray()) {
            if (c == '0' || c == '#') {
                count++;
            }
        }
        return count;
    }
}
