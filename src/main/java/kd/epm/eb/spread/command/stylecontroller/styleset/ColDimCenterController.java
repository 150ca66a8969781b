/*
 * Centers the column-dimension header block horizontally. The block covers rows from the dimension
 * row start up to the value area, across the value area's columns.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 列维表头居中
 */
public class ColDimCenterController implements ISpreadStyleControl {

    @Override
    public void control(SpreadLockContext context) {
        ISheet sheet = context.getSheet();
        // For example, dimension rows starting at 1 with values at 4 give 3 header rows. With zero
        // rows or zero columns, no style is added.
        int rows = sheet.getValueAreaRowStart() - sheet.getDimRowStart();
        int cols = sheet.getRealMaxCols() - sheet.getValueAreaColStart();
        if (rows > 0 && cols > 0) {
            Map<String, Object> style = new HashMap<>(2);
            style.put("hAlign", "center");
            context.addAreaStyle(sheet.getDimRowStart(), sheet.getValueAreaColStart(), rows, cols, style);
        }
    }
}
