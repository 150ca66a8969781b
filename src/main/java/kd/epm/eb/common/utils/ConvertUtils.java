/*
 * Lenient converters used where data may be null or loosely typed. Ids become Long with 0 for
 * "none", numbers become BigDecimal with null for "none", and dates are parsed from a few fixed
 * text layouts or from epoch milliseconds.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 值的转换：编号、数值、日期。
 */
public class ConvertUtils {

    /**
     * Only patterns whose length equals the input length are tried, so these lengths (19, 10 and 8
     * characters) decide which pattern applies.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};

    private ConvertUtils() {
    }

    /** 转为 Long：空或不能识别时为 0（调用方与 0 比较）。 */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        // Decimals are truncated: 12.9 becomes 12.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            // Going through BigDecimal accepts text such as "12.9" (giving 12) and "1E3" (giving
            // 1000); other text, such as "abc", gives 0.
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** 转为 BigDecimal：空或不能识别时为 null。 */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // The result is returned as-is when already a BigDecimal; otherwise the trimmed text
            // form is parsed, so " 5 " gives 5.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 按小数位四舍五入后的文本，例如 formatDouble(12.345, 2) 为 "12.35"。 */
    public static String formatDouble(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 文本转为日期：yyyy-MM-dd HH:mm:ss、yyyy-MM-dd、yyyyMMdd，或毫秒数；不能识别时为 null。
     */
    public static Date from(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String pattern : DATE_PATTERNS) {
            // A 10-character text tries only yyyy-MM-dd. An 8-digit text is tried as yyyyMMdd
            // before the millisecond fallback, so it is never read as milliseconds if it is a
            // valid date.
            if (value.length() == pattern.length()) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                format.setLenient(false);
                try {
                    return format.parse(value);
                } catch (ParseException e) {
                    // 试下一种格式
                }
            }
        }
        // Text that matches no layout is read as epoch milliseconds; fractional digits are
        // truncated and non-numeric text gives null.
        try {
            return new Date(new BigDecimal(value).longValue());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 日期文本 yyyy-MM-dd，空时为 null。 */
    public static String toDateString(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
