/*
 * Converts between cell names such as "AB12" and zero-based column/row points, and tests whether
 * two ranges share cells. Range parsing puts the corners in order, so either corner may come
 * first.
 */
package kd.epm.eb.common.utils;

/**
 * 单元格位置与坐标的换算：位置形如 "B3"，坐标从 0 开始（B3 为 x=1, y=2）
 */
public class ExcelUtils {

    public static Point pos2Point(String pos) {
        if (pos == null) {
            return null;
        }
        String p = pos.trim().toUpperCase();
        int i = 0;
        int x = 0;
        // Letters are read as a base-26 number with A=1: "AB" gives 1*26+2=28, so x=27 after the
        // minus one below.
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            x = x * 26 + (p.charAt(i) - 'A' + 1);
            i++;
        }
        // No leading letters, or letters with no row part, yields null; a non-numeric tail such as
        // "B3X" makes parseInt throw NumberFormatException.
        if (i == 0 || i == p.length()) {
            return null;
        }
        return new Point(x - 1, Integer.parseInt(p.substring(i)) - 1);
    }

    public static int pos2X(String pos) {
        Point point = pos2Point(pos);
        return point == null ? -1 : point.x;
    }

    public static String xy2Pos(int x, int y) {
        StringBuilder col = new StringBuilder();
        int n = x + 1;
        // Inverse of pos2Point: x=27 gives n=28, first rem 1 ('B'), then n=1 gives 'A', so (27,11)
        // becomes "AB12".
        while (n > 0) {
            int rem = (n - 1) % 26;
            col.insert(0, (char) ('A' + rem));
            n = (n - 1) / 26;
        }
        return col.toString() + (y + 1);
    }

    /**
     * 两个区域（形如 "A1:C3"）是否有重叠的单元格
     */
    public static boolean isOverlap(String range1, String range2) {
        Point[] a = rangePoints(range1);
        Point[] b = rangePoints(range2);
        if (a == null || b == null) {
            return false;
        }
        // Both the column spans and the row spans must intersect; shared edges count, so "A1:C3"
        // and "C3:E5" overlap at C3.
        return a[0].x <= b[1].x && b[0].x <= a[1].x && a[0].y <= b[1].y && b[0].y <= a[1].y;
    }

    private static Point[] rangePoints(String range) {
        if (range == null) {
            return null;
        }
        String[] split = range.split(":");
        Point start = pos2Point(split[0]);
        Point end = split.length > 1 ? pos2Point(split[1]) : start;
        if (start == null || end == null) {
            return null;
        }
        return new Point[]{new Point(Math.min(start.x, end.x), Math.min(start.y, end.y)),
                new Point(Math.max(start.x, end.x), Math.max(start.y, end.y))};
    }
}
