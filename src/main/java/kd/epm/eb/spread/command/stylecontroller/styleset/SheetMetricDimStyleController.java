/*
 * Colors the dimension header blocks from the style scheme. The column header block above the
 * value area takes the column settings, and the row header block left of it takes the row
 * settings. Each block is added as one area style, and each can be skipped on its own.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 维度表头的颜色：列维表头取样式方案的列设置，行维表头取行设置
 */
public class SheetMetricDimStyleController implements ISpreadStyleControl {

    @Override
    public void control(SpreadLockContext context) {
        TemplateStylePojo stylePojo = context.getTemplateStylePojo();
        if (stylePojo == null) {
            return;
        }
        ISheet sheet = context.getSheet();
        if (stylePojo.getColumnPojo() != null) {
            // Column header block: rows from the dimension row start to the value row start, and
            // columns from the value column start to the real maximum column.
            add(context, sheet.getDimRowStart(), sheet.getValueAreaColStart(), sheet.getValueAreaRowStart() - sheet.getDimRowStart(),
                    sheet.getRealMaxCols() - sheet.getValueAreaColStart(),
                    stylePojo.getColumnPojo().getBackgroundColorString(), stylePojo.getColumnPojo().getForeColorString());
        }
        if (stylePojo.getRowPojo() != null) {
            // Row header block: the value area's rows, and columns from the dimension column start
            // to the value column start.
            add(context, sheet.getValueAreaRowStart(), sheet.getDimColStart(), sheet.getRealMaxRows() - sheet.getValueAreaRowStart(),
                    sheet.getValueAreaColStart() - sheet.getDimColStart(),
                    stylePojo.getRowPojo().getBackgroundColorString(), stylePojo.getRowPojo().getForeColorString());
        }
    }

    private static void add(SpreadLockContext context, int row, int col, int rows, int cols, String backColor, String foreColor) {
        // Empty blocks, and blocks with neither color, are skipped, so an empty style map is never
        // recorded.
        if (rows <= 0 || cols <= 0 || (backColor == null && foreColor == null)) {
            return;
        }
        // Only non-null colors are put, so a missing back or fore color is simply absent from the
        // style.
        Map<String, Object> style = new HashMap<>(2);
        if (backColor != null) {
            style.put("backColor", backColor);
        }
        if (foreColor != null) {
            style.put("foreColor", foreColor);
        }
        context.addAreaStyle(row, col, rows, cols, style);
    }
}
