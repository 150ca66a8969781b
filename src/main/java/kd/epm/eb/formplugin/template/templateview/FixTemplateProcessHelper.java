/*
 * Does the cell arithmetic of fixed-template areas: it parses A1-style ranges into points through
 * ExcelUtils, checks bounds and order, builds float-partition ranges from offsets, detects areas
 * that share rows or columns, and sorts areas. Ranges are split on ':' and each end is parsed
 * separately; rangePoints is the shared parser for the overlap check and the sort.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;

/**
 * 固定模板设计的区域位置计算
 */
public class FixTemplateProcessHelper {

    /**
     * 区域（形如 "A1:D10"）内单元格 pos 的坐标 "x:y"；单元格不在区域内或无法解析时为 null
     */
    public static String getXYRelatedToAreaRange(String areaRange, String pos) {
        Point point = ExcelUtils.pos2Point(pos);
        if (point == null) {
            return null;
        }
        // Without an area range, or with one that lacks ':', no bounds check is made. The returned
        // coordinates are those of pos itself, not offsets from the area start.
        if (areaRange != null && areaRange.contains(":")) {
            String[] split = areaRange.split(":");
            Point start = ExcelUtils.pos2Point(split[0]);
            Point end = ExcelUtils.pos2Point(split[1]);
            if (start == null || end == null || point.x < start.x || point.x > end.x || point.y < start.y
                    || point.y > end.y) {
                return null;
            }
        }
        return point.x + ":" + point.y;
    }

    /**
     * 浮动分区在表格中的范围，如 "A6:F8"：区域起始单元格加分区的行列偏移
     */
    public static String getFloatRange(IMultiAreaSetting areaSetting, FloatInfo floatInfo) {
        Point start = ExcelUtils.pos2Point(areaSetting.getAreaRangeStart());
        // For example, an area starting at B3 with row offsets 2 to 4 and column offsets 0 to 3
        // gives B5:E7.
        return ExcelUtils.xy2Pos(start.x + floatInfo.getCol_offset(), start.y + floatInfo.getRow_offset()) + ":"
                + ExcelUtils.xy2Pos(start.x + floatInfo.getColEnd_offset(), start.y + floatInfo.getRowEnd_offset());
    }

    /**
     * 这些维度在区域上展示的属性列数
     */
    public static int getPropertyCount(Map<String, List<PropertyObj>> propertyMap, List<String> dims) {
        int count = 0;
        if (propertyMap != null && dims != null) {
            for (String dim : dims) {
                List<PropertyObj> props = propertyMap.get(dim);
                // Dimensions with no property list add nothing, and a dimension listed twice is
                // counted twice.
                count += props == null ? 0 : props.size();
            }
        }
        return count;
    }

    /**
     * 浮动分区可以设置的范围：区域本身
     */
    public static String getValidFloatRange(IMultiAreaSetting areaSetting, Map<String, List<PropertyObj>> propertyMap) {
        return areaSetting.getAreaRange();
    }

    /**
     * 是否形如 "A1:C3" 的区域，起始单元格不在结束单元格之后
     */
    public static boolean validateArea(String range) {
        // A single cell or a range with more than two parts fails here, such as "A1" or
        // "A1:B2:C3"; "C3:A1" fails the order check below.
        if (range == null || range.split(":").length != 2) {
            return false;
        }
        String[] split = range.split(":");
        Point start = ExcelUtils.pos2Point(split[0]);
        Point end = ExcelUtils.pos2Point(split[1]);
        return start != null && end != null && start.x <= end.x && start.y <= end.y;
    }

    /**
     * 各区域的排布："row" 为有两个区域占用相同的行（左右排布），"col" 为有两个区域占用相同的列（上下排布），都没有时为 null
     */
    public static String checkRowColOverlapOnAreas(List<IMultiAreaSetting> areas) {
        for (int i = 0; i < areas.size(); i++) {
            Point[] a = rangePoints(areas.get(i).getAreaRange());
            for (int j = i + 1; j < areas.size(); j++) {
                Point[] b = rangePoints(areas.get(j).getAreaRange());
                // The tests are inclusive, so A1:B5 and D3:E8 share rows 3 to 5 and give "row".
                // The first overlapping pair decides, and rows are tested first, so a pair sharing
                // both rows and columns gives "row". An empty list or a one-area list gives null.
                if (a[0].y <= b[1].y && b[0].y <= a[1].y) {
                    return "row";
                }
                if (a[0].x <= b[1].x && b[0].x <= a[1].x) {
                    return "col";
                }
            }
        }
        return null;
    }

    /**
     * 按起始单元格从左到右、从上到下排序
     */
    public static void sortAreas(List<IMultiAreaSetting> areas) {
        // The list is sorted in place by start column, then by start row, and the ranges are
        // parsed again on every comparison.
        areas.sort(Comparator.comparingInt((IMultiAreaSetting area) -> rangePoints(area.getAreaRange())[0].x)
                .thenComparingInt(area -> rangePoints(area.getAreaRange())[0].y));
    }

    private static Point[] rangePoints(String range) {
        String[] split = range.split(":");
        // A single cell such as "B2" gives the same point for both ends.
        return new Point[]{ExcelUtils.pos2Point(split[0]), ExcelUtils.pos2Point(split[split.length - 1])};
    }
}
