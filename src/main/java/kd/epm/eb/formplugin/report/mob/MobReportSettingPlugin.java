/*
 * Shows a template sheet inside the mobile display setting page's spread control.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;

import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 手机端显示设置页（eb_mobreportsetting）：显示模板中选中区域的单元格及其成员
 */
public class MobReportSettingPlugin extends AbstractFormPlugin {

    private static final String SPREAD_KEY = "spreadap";

    /**
     * 在设置页的表格中显示选中区域：每格带着它的成员（memNumbers）和显示内容
     */
    public void fillSpreadAp(ISheet sheet) {
        // The sheet is shown as given; the two empty lists pass no extra data to the container.
        new SpreadContainer(getView(), SPREAD_KEY).showSheet(sheet, new ArrayList<>(), new ArrayList<>());
    }
}
