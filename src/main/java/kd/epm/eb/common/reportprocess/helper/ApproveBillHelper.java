/*
 * Reads the approval bill id from a form's custom parameters, falling back to the parent form.
 */
package kd.epm.eb.common.reportprocess.helper;

import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 报表页面上的审批单
 */
public class ApproveBillHelper {

    private ApproveBillHelper() {
    }

    /**
     * 页面参数 approveBillId，没有时取父页面的
     */
    public static Long getAppBillIdFromPage(IFormView view) {
        Long id = IDUtils.toLong(view.getFormShowParameter().getCustomParam("approveBillId"));
        // An empty id falls back to the parent page; with no parent, the empty value from
        // IDUtils.toLong is returned as is.
        if (IDUtils.isEmptyLong(id) && view.getParentView() != null) {
            id = IDUtils.toLong(view.getParentView().getFormShowParameter().getCustomParam("approveBillId"));
        }
        return id;
    }
}
