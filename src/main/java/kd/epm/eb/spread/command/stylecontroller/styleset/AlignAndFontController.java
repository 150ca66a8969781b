/*
 * Applies the style scheme's alignment, font style and font size to the whole value area as one
 * area style. It does nothing when the scheme, its cell settings or its align-and-font settings
 * are missing.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.template.style.AlignAndFontPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 数值区的对齐与字体：取样式方案单元格设置的对齐方式、字形与字号
 */
public class AlignAndFontController implements ISpreadStyleControl {

    @Override
    public void control(SpreadLockContext context) {
        TemplateStylePojo stylePojo = context.getTemplateStylePojo();
        if (stylePojo == null || stylePojo.getCellPojo() == null || stylePojo.getCellPojo().getAlignAndFontPojo() == null) {
            return;
        }
        AlignAndFontPojo font = stylePojo.getCellPojo().getAlignAndFontPojo();
        ISheet sheet = context.getSheet();
        // The value area runs from its start up to the real maximum, exclusive. For example, rows
        // starting at 3 with a maximum of 10 give 7 rows. An empty or inverted area is skipped.
        int rows = sheet.getRealMaxRows() - sheet.getValueAreaRowStart();
        int cols = sheet.getRealMaxCols() - sheet.getValueAreaColStart();
        if (rows <= 0 || cols <= 0) {
            return;
        }
        Map<String, Object> style = new HashMap<>(4);
        // Values are put as read, so a null getter result is recorded as a null entry rather than
        // left out.
        style.put("hAlign", font.getHorizontalString());
        style.put("vAlign", font.getVerticalString());
        style.put("fontStyle", font.getFontStyleStringSet());
        style.put("fontSize", font.getFontSizeInteger());
        context.addAreaStyle(sheet.getValueAreaRowStart(), sheet.getValueAreaColStart(), rows, cols, style);
    }
}
