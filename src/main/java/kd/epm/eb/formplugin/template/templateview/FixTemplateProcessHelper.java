package kd.epm.eb.formplugin.template.templateview;

import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;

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
}
