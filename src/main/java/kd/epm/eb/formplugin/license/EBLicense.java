/*
 * Checks licensing for budget forms. Before a form opens, the licence service is asked whether the
 * current user holds a licence for the implementing class's app and for the form's id. The same
 * check sets a page-cache flag that is read as the page's background mark.
 */
package kd.epm.eb.formplugin.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 预算表单的许可校验：打开前按应用和业务对象校验当前用户的许可
 */
public interface EBLicense {

    String getBizAppId();

    /**
     * Without a licence for the app and the form the form does not open, and the licence
     * service's message is shown.
     */
    default void ebPreOpen(PreOpenFormEventArgs e) {
        String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj(getBizAppId(), formId, UserUtils.getUserId());
        // A null result counts the same as having no licence, so the open is cancelled in both
        // cases.
        if (result == null || !Boolean.TRUE.equals(result.getHasLicense())) {
            e.setCancel(true);
            // A null result carries no message of its own, so a localized fallback text is shown
            // instead.
            e.setCancelMessage(result == null ? ResManager.loadKDString("许可校验失败。", "EBLicense_0", "epm-eb-formplugin")
                    : result.getMsg());
        }
    }

    /**
     * The page remembers whether it runs under a licence; the page's background mark follows it.
     */
    default void setBgMarkOnSetView(IFormView view) {
        if (view == null || view.getPageCache() == null) {
            return;
        }
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj(getBizAppId(), view.getFormId(), UserUtils.getUserId());
        // The cached value is the text "true" when the user has no licence and "false" when they
        // have one.
        view.getPageCache().put("bgmark", String.valueOf(!Boolean.TRUE.equals(result.getHasLicense())));
    }
}
