/*
 * Toggles the business rule panel on the report analysis page.
 */
package kd.epm.eb.formplugin.report.reportview;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 报表分析页面：页面上的业务规则展示面板（bizrulepanel）。
 */
public class ReportAnalysisPlugin extends AbstractFormPlugin {

    private static final String BIZ_RULE_PANEL = "bizrulepanel";

    public void showRulePanel(boolean hiddenBoolean) {
        // Passing true hides the panel and false shows it.
        getView().setVisible(!hiddenBoolean, BIZ_RULE_PANEL);
    }
}
