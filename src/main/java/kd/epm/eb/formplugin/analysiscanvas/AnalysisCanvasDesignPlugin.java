/*
 * Shows or hides the business rule panel on the analysis canvas design page.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 分析画布设计页面：页面上的业务规则展示面板（bizrulepanel）。
 */
public class AnalysisCanvasDesignPlugin extends AbstractFormPlugin {

    private static final String BIZ_RULE_PANEL = "bizrulepanel";

    /**
     * The flag is inverted: passing true hides the panel.
     */
    public void showRulePanel(boolean hiddenBoolean) {
        getView().setVisible(!hiddenBoolean, BIZ_RULE_PANEL);
    }
}
