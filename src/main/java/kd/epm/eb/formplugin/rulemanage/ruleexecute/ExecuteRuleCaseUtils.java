/*
 * Opens the execution-case screen in one of two ways and hands both the same input. open shows the
 * generic list form over eb_ruleexeccase in a new main tab, filtered to the caller's model and
 * business model. openOld opens the case form itself as a modal dialog. Both go through setParam,
 * which stores the pojo as JSON and attaches the close callback when one is given.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 打开规则执行：体系与业务模型下的规则执行方案（eb_ruleexeccase）列表；旧版为执行方案的单据界面
 */
public class ExecuteRuleCaseUtils {

    public static final String CASE_ENTITY = "eb_ruleexeccase";

    private ExecuteRuleCaseUtils() {
    }

    public static void open(IFormView view, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(CASE_ENTITY);
        showParameter.setCaption(ResManager.loadKDString("执行规则", "ExecuteRuleCaseUtils_0", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Both filters apply together, so only cases matching both the model id and the business
        // model id are listed.
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(
                new QFilter("model", "=", executeRuleCasePojo.getModelIdLong()),
                new QFilter("bizmodel", "=", executeRuleCasePojo.getBusinessModelIdLong())));
        setParam(showParameter, executeRuleCasePojo, closeCallBack);
        view.showForm(showParameter);
    }

    public static void openOld(IFormView view, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(CASE_ENTITY);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        setParam(showParameter, executeRuleCasePojo, closeCallBack);
        view.showForm(showParameter);
    }

    private static void setParam(FormShowParameter showParameter, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack) {
        // The key is the pojo's fully qualified class name, so the opened form has to read it back
        // with that same key.
        showParameter.setCustomParam(ExecuteRuleCasePojo.class.getName(), JsonUtils.getJsonString(executeRuleCasePojo));
        // A null callback is simply not set, leaving the show parameter without one.
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
    }
}
