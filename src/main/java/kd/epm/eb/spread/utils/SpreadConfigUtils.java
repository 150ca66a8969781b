/*
 * Gives the template style cell limit from the system property epm.eb.template.style.cellsize, or
 * 100000 when the property is unset or not an integer.
 */
package kd.epm.eb.spread.utils;

/**
 * 表格的配置
 */
public class SpreadConfigUtils {

    /** 模板样式保存时单元格数的上限，可由系统属性 epm.eb.template.style.cellsize 设置 */
    private static final int DEFAULT_TEMPLATE_STYLE_CELL_SIZE = 100000;

    private SpreadConfigUtils() {
    }

    public static int getTemplateStyleCellSize() {
        return Integer.getInteger("epm.eb.template.style.cellsize", DEFAULT_TEMPLATE_STYLE_CELL_SIZE);
    }
}
