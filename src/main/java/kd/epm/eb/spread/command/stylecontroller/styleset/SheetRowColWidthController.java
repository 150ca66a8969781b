/*
 * Sets each row-header column's width from the longest value text in its value-area rows, at 14
 * pixels per character with an 80 pixel floor. The width style covers that column from the
 * dimension row start down to the real maximum row.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 行维表头的列宽：按该列最长的成员名，每字 14 像素，至少 80 像素
 */
public class SheetRowColWidthController implements ISpreadStyleControl {

    private static final int CHAR_WIDTH = 14;
    private static final int MIN_WIDTH = 80;

    @Override
    public void control(SpreadLockContext context) {
        ISheet sheet = context.getSheet();
        for (int col = sheet.getDimColStart(); col < sheet.getValueAreaColStart(); col++) {
            int length = 0;
            for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
                Object value = sheet.getValue(row, col);
                length = Math.max(length, value == null ? 0 : value.toString().length());
            }
            Map<String, Object> style = new HashMap<>(2);
            // For example, a longest text of 9 characters gives 126. A text of 4 gives 56, which
            // is raised to 80. An all-empty column gets 80.
            style.put("colWidth", Math.max(MIN_WIDTH, length * CHAR_WIDTH));
            context.addAreaStyle(sheet.getDimRowStart(), col, sheet.getRealMaxRows() - sheet.getDimRowStart(), 1, style);
        }
    }
}
