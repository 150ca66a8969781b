/*
 * Opens the generic dynamic entry form as a modal dialog and hands it the whole page description
 * as one JSON parameter.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 动态分录页面（eb_dynamicentryentity）：按给定的表头和行列出数据，选中的行随关闭回调返回。
 */
public class DynamicEntryEntityUtils {

    public static final String FORM_ID = "eb_dynamicentryentity";

    private DynamicEntryEntityUtils() {
    }

    /**
     * The pojo's title becomes the caption. The pojo itself is serialized under
     * DynamicEntryEntityPojo's class name as the parameter key, so the opened form has to read it
     * under that name.
     */
    public static void openDynamicEntryEntity(IFormView view, DynamicEntryEntityPojo dynamicEntryEntityPojo, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(dynamicEntryEntityPojo.getPageTitleString());
        showParameter.setCustomParam(DynamicEntryEntityPojo.class.getName(), JsonUtils.getJsonString(dynamicEntryEntityPojo));
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
