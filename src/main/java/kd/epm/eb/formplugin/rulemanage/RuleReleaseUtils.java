/*
 * Opens the rule release form as a modal dialog for the chosen rules, so the caller learns the
 * outcome through the close callback it passes in.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开规则发布界面（eb_rulerelease），选中的规则 id 以 JSON 数组传入
 */
public class RuleReleaseUtils {

    public static final String FORM_ID = "eb_rulerelease";

    private RuleReleaseUtils() {
    }

    /**
     * The ids travel as one JSON string under the custom parameter "ruleIds", so the release form
     * has to read them under that key. The caption is localized through resource key
     * RuleReleaseUtils_0.
     */
    public static void openRuleReleasePlugin(IFormView view, List<Long> ruleIds, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.setCaption(ResManager.loadKDString("发布规则", "RuleReleaseUtils_0", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("ruleIds", SerializationUtils.toJsonString(ruleIds));
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
