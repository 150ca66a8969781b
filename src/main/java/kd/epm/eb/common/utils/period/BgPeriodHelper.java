/*
 * Orders budget period codes by parsing a four-digit year and a trailing period number from each
 * code. When either code cannot be parsed, it falls back to plain string order.
 */
package kd.epm.eb.common.utils.period;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 预算期间编码（如 FY2024.M03、FY2024.Q1）的先后比较
 */
public class BgPeriodHelper {

    /**
     * find() takes the first four digits and any digits at the end, so "FY2024.M03" gives 2024 and
     * 3, and "FY2024" gives 2024 and 0.
     */
    private static final Pattern YEAR_AND_PERIOD = Pattern.compile("(\\d{4})\\D*?(\\d+)?$");

    private BgPeriodHelper() {
    }

    /** 先比年，再比年内的期间序号；编码中读不出年时按文本比较 */
    public static int compareTo(String period1, String period2) {
        int[] p1 = parse(period1);
        int[] p2 = parse(period2);
        if (p1 == null || p2 == null) {
            return String.valueOf(period1).compareTo(String.valueOf(period2));
        }
        return p1[0] != p2[0] ? Integer.compare(p1[0], p2[0]) : Integer.compare(p1[1], p2[1]);
    }

    private static int[] parse(String period) {
        Matcher matcher = period == null ? null : YEAR_AND_PERIOD.matcher(period);
        if (matcher == null || !matcher.find()) {
            return null;
        }
        return new int[]{Integer.parseInt(matcher.group(1)), matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2))};
    }
}
