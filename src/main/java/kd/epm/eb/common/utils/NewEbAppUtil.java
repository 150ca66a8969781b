/*
 * Decides whether a form or a model belongs to the new budget app, and fetches a model's default
 * record of an entity.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 新预算应用（eb）的判断与新建模体系的默认对象
 */
public class NewEbAppUtil {

    private NewEbAppUtil() {
    }

    /**
     * The page runs in the new budget app.
     */
    public static boolean isNewEbApp(IFormView view) {
        // Compares the app id the form was shown with against the EB app number; a null view gives
        // false.
        return view != null && ApplicationTypeEnum.EB.getAppnum().equals(view.getFormShowParameter().getAppId());
    }

    /**
     * The page, or the page it was opened from, runs in the new budget app.
     */
    public static boolean isNewEbForm(IFormView view) {
        // The parent view may be null, which isNewEbApp treats as false.
        return isNewEbApp(view) || (view != null && isNewEbApp(view.getParentView()));
    }

    public static boolean isNewEbModel(Long modelId) {
        // Empty ids are rejected first, so the model cache is never asked for a model with id 0.
        return !IDUtils.isEmptyLong(modelId) && ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
    }

    /**
     * 体系中该实体的默认对象：新建模体系只有一个业务模型和数据集，取最先建立的一个（可另加过滤）；没有时为 null
     */
    public static DynamicObject getDefaultObj(String entityNumber, Long modelId) {
        return getDefaultObj(entityNumber, modelId, "number", null);
    }

    public static DynamicObject getDefaultObj(String entityNumber, Long modelId, String fields, QFilter filter) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        if (filter != null) {
            modelFilter.and(filter);
        }
        // Loading is ordered by id, so the record with the smallest id is taken. "id," is always
        // selected ahead of the requested fields, and no match gives null.
        DynamicObject[] objs = BusinessDataServiceHelper.load(entityNumber, "id," + fields, modelFilter.toArray(), "id");
        return objs.length == 0 ? null : objs[0];
    }
}
