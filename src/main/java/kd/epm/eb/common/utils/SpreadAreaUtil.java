/*
 * Tests whether one cell range lies wholly inside another, using the same A1-style parsing as
 * ExcelUtils.
 */
package kd.epm.eb.common.utils;

/**
 * 表格区域（形如 "B3:F10"）的判断
 */
public class SpreadAreaUtil {

    private SpreadAreaUtil() {
    }

    /**
     * 区域 range 是否整个落在区域 area 内
     */
    public static boolean isInArea(String range, String area) {
        Point[] r = points(range);
        Point[] a = points(area);
        if (r == null || a == null) {
            return false;
        }
        // Corners are put in order first, so "F10:B3" equals "B3:F10"; "C4:D5" is inside "B3:F10",
        // and an unparsable range gives false.
        return r[0].x >= a[0].x && r[1].x <= a[1].x && r[0].y >= a[0].y && r[1].y <= a[1].y;
    }

    private static Point[] points(String range) {
        if (range == null) {
            return null;
        }
        String[] split = range.split(":");
        Point start = ExcelUtils.pos2Point(split[0]);
        Point end = split.length > 1 ? ExcelUtils.pos2Point(split[1]) : start;
        if (start == null || end == null) {
            return null;
        }
        return new Point[]{new Point(Math.min(start.x, end.x), Math.min(start.y, end.y)),
                new Point(Math.max(start.x, end.x), Math.max(start.y, end.y))};
    }
}
