/*
 * Builds member-selection parameters for one dimension of a model and opens them in a modal member
 * picker (MEMBER_F7) or member range form (MEMBER_F8). A caller first gets a MemberF7Parameter
 * from a singleF7, multipleF7 or multipleF8 overload, then hands it to openF7 or openF8. Every
 * overload goes through the private f7 builder, and every open path goes through showParameter.
 */
package kd.epm.eb.business.memberf7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * 成员 F7：按参数打开成员选择界面（epm_memberf7），选中的成员（kd.epm.eb.common.model.Member 列表）由关闭回调返回。
 */
public class NewF7Utils {

    /**
     * Form id opened by every openF7 overload; MEMBER_F8 below is opened only by openF8.
     */
    public static final String MEMBER_F7 = "epm_memberf7";

    public static final String MEMBER_F8 = "eb_memberf8";

    private NewF7Utils() {
    }

    /**
     * Resolves the dimension through the model's cache context, creating the context for modelId
     * if needed; f7 needs the result to be non-null.
     */
    public static Dimension getDimension(Long modelId, String dimNumber) {
        return ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
    }

    public static MemberF7Parameter singleF7(Long modelId, Dimension dimension) {
        return f7(modelId, dimension, false);
    }

    public static MemberF7Parameter singleF7(Long modelId, String dimNumber) {
        return singleF7(modelId, getDimension(modelId, dimNumber));
    }

    /** 单选，选中结果以 returnDataType 类型返回（如 ListSelectedRow）。 */
    public static MemberF7Parameter singleF7(Long modelId, Dimension dimension, String returnDataType) {
        MemberF7Parameter param = f7(modelId, dimension, false);
        param.setReturnDataType(returnDataType);
        return param;
    }

    public static MemberF7Parameter multipleF7(Long modelId, Dimension dimension) {
        return f7(modelId, dimension, true);
    }

    /** 多选，选中结果以 returnDataType 类型返回（如 ListSelectedRow）。 */
    public static MemberF7Parameter multipleF7(Long modelId, Dimension dimension, String returnDataType) {
        MemberF7Parameter param = f7(modelId, dimension, true);
        param.setReturnDataType(returnDataType);
        return param;
    }

    /**
     * Shared builder for every single and multiple overload: copies the model id and the
     * dimension's id and number, and sets multi-select. A null dimension throws
     * NullPointerException at getId.
     */
    private static MemberF7Parameter f7(Long modelId, Dimension dimension, boolean multiSelect) {
        MemberF7Parameter param = new MemberF7Parameter();
        param.setModelId(modelId);
        param.setDimensionId(dimension.getId());
        param.setDimensionNumber(dimension.getNumber());
        param.setMultiSelect(multiSelect);
        return param;
    }

    /** 在基础资料字段的 F7 事件中改为打开成员 F7：字段自带的选择取消。 */
    public static void openF7(BeforeF7SelectEvent evt, MemberF7Parameter param, CloseCallBack closeCallBack) {
        // Cancelling stops the field's own base-data list from opening. The member form is then
        // shown from the view that owns the clicked control.
        evt.setCancel(true);
        openF7(((Control) evt.getSource()).getView(), param, closeCallBack);
    }

    /** 选中结果直接回到发起 F7 的基础资料字段，不回调插件：字段的 F7 改为打开成员 F7。 */
    public static void openF7(BeforeF7SelectEvent evt, MemberF7Parameter param) {
        // There is no cancel here. The event goes on with the member form's show parameter in
        // place of the field's own.
        evt.setFormShowParameter(showParameter(MEMBER_F7, param));
    }

    public static void openF7(IFormView view, MemberF7Parameter param, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = showParameter(MEMBER_F7, param);
        // The callback is set before showForm, so the closed event with the selection reaches the
        // caller's plugin.
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /** 多选成员范围（F8）。 */
    public static MemberF7Parameter multipleF8(Long modelId, String dimNumber) {
        return multipleF7(modelId, getDimension(modelId, dimNumber));
    }

    /** 多选成员范围（F8），选中结果以 returnDataType 类型返回。 */
    public static MemberF7Parameter multipleF8(Long modelId, Dimension dimension, String returnDataType) {
        return multipleF7(modelId, dimension, returnDataType);
    }

    /** 打开成员范围选择（F8）界面。 */
    public static void openF8(IFormView view, MemberF7Parameter param, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = showParameter(MEMBER_F8, param);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /** 成员选择界面（模态），参数随界面传入。 */
    private static FormShowParameter showParameter(String formId, MemberF7Parameter param) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The whole parameter travels as f7Param. Its model id and dimension number are also set
        // on their own as model and dimension, so the form can read either.
        showParameter.setCustomParam("f7Param", param);
        showParameter.setCustomParam("model", param.getModelId());
        showParameter.setCustomParam("dimension", param.getDimensionNumber());
        return showParameter;
    }

    /** 成员范围选择（F8）界面。 */
    public static class F8 {

        /**
         * Instance wrapper that only delegates to the static openF8, for callers that hold an
         * object.
         */
        public void open(IFormView view, MemberF7Parameter param, CloseCallBack closeCallBack) {
            openF8(view, param, closeCallBack);
        }
    }
}
