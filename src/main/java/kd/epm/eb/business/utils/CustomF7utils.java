/*
 * Opens the member range selection form as a modal dialog from the given view. The model id,
 * dimension number, view id and the RangeF7Param itself go along as custom parameters. The choice
 * comes back through the close callback carried by param.
 */
package kd.epm.eb.business.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;

/**
 * 成员范围 F7：打开成员范围选择界面（epm_rangef7），所选成员及范围由关闭回调返回。
 */
public class CustomF7utils {

    public static final String RANGE_F7 = "epm_rangef7";

    private CustomF7utils() {
    }

    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, IFormView view, RangeF7Param param) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(RANGE_F7);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("dimension", dimNumber);
        showParameter.setCustomParam("view", viewId);
        showParameter.setCustomParam("rangeF7Param", param);
        // param must not be null, since its close callback is read here.
        showParameter.setCloseCallBack(param.getCloseCallBack());
        view.showForm(showParameter);
    }
}
