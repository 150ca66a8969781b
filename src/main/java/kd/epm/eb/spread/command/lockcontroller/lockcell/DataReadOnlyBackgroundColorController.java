/*
 * Paints every cell already collected in the shared lock context's lock cell list with a read-only
 * background color, and only records area styles. Controllers that fill the lock cell list must
 * run before this one, or nothing is painted.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 锁定的数值单元格涂上只读背景色：样式方案的只读背景色，没有时为灰色
 */
public class DataReadOnlyBackgroundColorController implements ISpreadLockControl {

    private static final String DEFAULT_READ_ONLY_COLOR = "#F2F2F2";

    @Override
    public void control(SpreadLockContext context) {
        TemplateStylePojo stylePojo = context.getTemplateStylePojo();
        // The color is the style scheme's cell read-only color. Any null along that chain falls
        // back to the default.
        String color = stylePojo == null || stylePojo.getCellPojo() == null || stylePojo.getCellPojo().getReadOnlyBackgroundColorString() == null
                ? DEFAULT_READ_ONLY_COLOR : stylePojo.getCellPojo().getReadOnlyBackgroundColorString();
        for (ECell cell : context.getLockCells()) {
            Map<String, Object> style = new HashMap<>(2);
            style.put("backColor", color);
            // Each cell gets its own 1x1 area, so n locked cells add n style entries, even when
            // the cells are adjacent.
            context.addAreaStyle(cell.getRow(), cell.getCol(), 1, 1, style);
        }
    }
}
