/*
 * Opens the batch rule scheme list in a new main tab. The page context is passed as a JSON custom
 * parameter, and the caller's close callback fires when the tab closes.
 */
package kd.epm.eb.formplugin.rulebatch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 打开批量规则方案列表（eb_rulebatchlist），上下文以类名为键、JSON 为值传入
 */
public class RuleBatchListUtils {

    public static final String FORM_ID = "eb_rulebatchlist";

    private RuleBatchListUtils() {
    }

    public static void open(IFormView view, RuleBatchListPageContextPojo pageContextPojo, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.setCaption(ResManager.loadKDString("批量规则方案", "RuleBatchListUtils_0", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The key is the context class's full name, so the list form must read the parameter under
        // that same name.
        showParameter.setCustomParam(RuleBatchListPageContextPojo.class.getName(), JsonUtils.getJsonString(pageContextPojo));
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
