/*
 * Keeps the current user's last choices per application in the UserSelectServiceHelperNew.ENTITY
 * rows: the model, a business model within it, and a free-form wholevalue. Every row lookup goes
 * through filters, which matches the modifier user and the view's application. The save methods
 * first store the model through UserSelectUtil, then load that row and set the extra field.
 */
package kd.epm.eb.business.userselect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 用户在本应用中最近选择的体系，以及该体系下最近选择的业务模型（eb_userselect 的 model、businessmodel）
 */
public class UserSelectUtils {

    private UserSelectUtils() {
    }

    public static Long getUserSelectModelId(IFormView view) {
        return UserSelectUtil.getModelIdAfterCreateNewData(view, "model", false);
    }

    public static void saveUserSelectModelId(IFormView view, Long modelId) {
        UserSelectUtil.saveUserSelectWhenModelChange(view, modelId);
    }

    /** 体系下最近选择的业务模型；选择记录属于另一体系或没有时为 null */
    public static Long getUserSelectBusinessModelId(IFormView view, Long modelId) {
        DynamicObject select = QueryServiceHelper.queryOne(UserSelectServiceHelperNew.ENTITY, "model,businessmodel", filters(view));
        // A stored business model counts only while the remembered model equals modelId. Example:
        // with model 5 and business model 7 remembered, asking for model 6 gives null.
        if (select == null || !IDUtils.equals(select.getLong("model"), modelId) || IDUtils.isEmptyLong(select.getLong("businessmodel"))) {
            return null;
        }
        return select.getLong("businessmodel");
    }

    public static void saveUserSelectBusinessModelId(IFormView view, Long modelId, Long businessModelId) {
        // The model is stored through UserSelectUtil before the row is loaded, so the business
        // model is written next to that model choice.
        saveUserSelectModelId(view, modelId);
        DynamicObject select = BusinessDataServiceHelper.loadSingle(UserSelectServiceHelperNew.ENTITY, "model,businessmodel", filters(view));
        select.set("businessmodel", businessModelId);
        SaveServiceHelper.save(new DynamicObject[]{select});
    }

    /** 最近记住的整体选择（wholevalue）；没有时为 null */
    public static <T> T getWholeUserSelect(IFormView view, Class<T> type) {
        DynamicObject select = QueryServiceHelper.queryOne(UserSelectServiceHelperNew.ENTITY, "wholevalue", filters(view));
        // type.cast throws ClassCastException when the stored value is not of that type; a null
        // value is returned as null.
        return select == null ? null : type.cast(select.get("wholevalue"));
    }

    /** 记住体系及其下的整体选择（如任务监控所选的方案） */
    public static void saveWholeUserSelect(IFormView view, Long modelId, Object value) {
        // The same order as saveUserSelectBusinessModelId applies: model first, then the loaded
        // row gets wholevalue.
        saveUserSelectModelId(view, modelId);
        DynamicObject select = BusinessDataServiceHelper.loadSingle(UserSelectServiceHelperNew.ENTITY, "model,wholevalue", filters(view));
        select.set("wholevalue", value);
        SaveServiceHelper.save(new DynamicObject[]{select});
    }

    /**
     * modifier holds the user, so each user has their own row per application. When the view has
     * no application, the filter compares application with an empty string instead of an index.
     */
    private static QFilter[] filters(IFormView view) {
        return new QFilter[]{new QFilter("modifier", "=", UserUtils.getUserId()),
                new QFilter("application", "=", ModelUtil.queryApp(view) == null ? "" : ModelUtil.queryApp(view).getIndex())};
    }
}
