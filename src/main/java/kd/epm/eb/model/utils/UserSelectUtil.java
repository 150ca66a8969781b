/*
 * Reads and writes the user's last chosen model for each application in the user-selection entity,
 * with the current user and the application index as the key. getModelIdAfterCreateNewData reads
 * the choice back when a page opens, and the save methods insert or update the row when the model
 * or business model changes. The application comes from ModelUtil.queryApp, so all forms whose
 * application is not recognised share one row per user.
 */
package kd.epm.eb.model.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 记住用户在各应用中最近选择的体系：每个用户每个应用一行（eb_userselect）。
 */
public class UserSelectUtil {

    private UserSelectUtil() {
    }

    /**
     * 新建页面后取用户在本应用中最近选择的体系；没有选择过，或体系已不存在时为 0（调用方以 IDUtils.isNull 判断）。
     */
    public static Long getModelIdAfterCreateNewData(IFormView view, String modelKey, boolean onlyModel) {
        DynamicObject select = QueryServiceHelper.queryOne(UserSelectServiceHelperNew.ENTITY, "model", filters(view));
        // A missing row or an empty stored model gives 0L, not null.
        if (select == null || IDUtils.isEmptyLong(select.getLong("model"))) {
            return 0L;
        }
        Long modelId = select.getLong("model");
        // A model deleted since the choice was saved also gives 0L, so callers never receive an id
        // that no longer exists.
        return QueryServiceHelper.exists("epm_model", modelId) ? modelId : 0L;
    }

    /**
     * 体系切换后记住该选择
     */
    public static void saveUserSelectWhenModelChange(IFormView view, Long modelId) {
        // The filter is user plus application, and loadSingle expects at most one such row.
        DynamicObject select = BusinessDataServiceHelper.loadSingle(UserSelectServiceHelperNew.ENTITY,
                "modifier, application, formid, model, date", filters(view));
        // On the first choice in this application, the row is created and its key fields are set
        // once; later saves overwrite only formid, model and date.
        if (select == null) {
            select = BusinessDataServiceHelper.newDynamicObject(UserSelectServiceHelperNew.ENTITY);
            select.set("modifier", UserUtils.getUserId());
            select.set("application", application(view));
        }
        // formid records the last form that changed the model, so it switches between forms of the
        // same application.
        select.set("formid", view.getEntityId());
        select.set("model", modelId);
        select.set("date", new Date());
        SaveServiceHelper.save(new DynamicObject[]{select});
    }

    /**
     * 业务模型切换后记住体系与业务模型的选择
     */
    public static void saveUserSelectWhenBizModelChange(IFormView view, Long modelId, Long bizModelId) {
        // Saving the model first makes sure the row exists, so the reload below finds it and
        // select is not null.
        saveUserSelectWhenModelChange(view, modelId);
        DynamicObject select = BusinessDataServiceHelper.loadSingle(UserSelectServiceHelperNew.ENTITY, "businessmodel", filters(view));
        select.set("businessmodel", bizModelId);
        SaveServiceHelper.save(new DynamicObject[]{select});
    }

    /**
     * F7 字段中选中的体系 id；未选时为 null
     */
    public static Long getF7SelectId(IFormView view, String key) {
        Object value = view.getModel().getValue(key);
        // Any value that is not a DynamicObject, including an empty field, gives null.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : null;
    }

    private static QFilter[] filters(IFormView view) {
        return new QFilter[]{new QFilter("modifier", "=", UserUtils.getUserId()),
                new QFilter("application", "=", application(view))};
    }

    private static String application(IFormView view) {
        ApplicationTypeEnum app = ModelUtil.queryApp(view);
        // An unrecognised application falls back to an empty index instead of null, so the filter
        // and the stored column stay comparable.
        return app == null ? "" : app.getIndex();
    }
}
