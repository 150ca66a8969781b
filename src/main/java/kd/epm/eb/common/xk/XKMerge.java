/*
 * Switches a form's show parameter so the form opens in a new main-window tab.
 */
package kd.epm.eb.common.xk;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 集成环境下的表单打开方式：子页面作为主窗口的新页签打开。
 */
public class XKMerge {

    private XKMerge() {
    }

    /** 表单以主窗口新页签打开，并归属于给定应用（为空时沿用当前表单的应用）。 */
    public static void setMainNewTabPage(IFormView view, FormShowParameter param, String appId) {
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // If both appId and the current form's app id are null, the parameter's own app id is left
        // unchanged.
        String app = appId != null ? appId : view.getFormShowParameter().getAppId();
        if (app != null) {
            param.setAppId(app);
        }
    }
}
