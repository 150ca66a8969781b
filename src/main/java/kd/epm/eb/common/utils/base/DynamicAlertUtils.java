/*
 * Opens the eb_dynamicalert form as a modal dialog, titled from the alert pojo and carrying the
 * whole pojo as the custom parameter alert.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

/**
 * 打开动态提示框（eb_dynamicalert）：内容作为参数 alert 传入
 */
public class DynamicAlertUtils {

    public static final String FORM_ID = "eb_dynamicalert";

    private DynamicAlertUtils() {
    }

    public static void openDynamicAlert(IFormView view, DynamicAlertPojo pojo) {
        // With no close callback, the calling view gets no notice when the dialog closes.
        openDynamicAlert(view, pojo, null);
    }

    public static void openDynamicAlert(IFormView view, DynamicAlertPojo pojo, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(pojo.getPageTitleString());
        // The pojo is passed as an object, and the opened form reads it back under this parameter
        // name.
        parameter.setCustomParam("alert", pojo);
        // A null callback leaves the show parameter's own default in place.
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(parameter);
    }
}
