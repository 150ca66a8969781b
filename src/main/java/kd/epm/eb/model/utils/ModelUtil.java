/*
 * Decides which application a model belongs to by comparing its reporttype with the index of the
 * application enum, and finds a form's application from its app id. The same mapping drives the F7
 * filter, so a model shows only in forms of its own application. Each isBGModel or isEbModel call
 * runs one query.
 */
package kd.epm.eb.model.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 体系（epm_model）的判断：所属应用由 reporttype（应用类型的序号）区分。
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /** 表单所在的应用；应用不认识时为 null。 */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        return ApplicationTypeEnum.getEnumByAppnum(view.getFormShowParameter().getAppId());
    }

    public static boolean isBGModel(Long modelId) {
        return isModelOf(modelId, ApplicationTypeEnum.BGM);
    }

    public static boolean isEbModel(Long modelId) {
        return isModelOf(modelId, ApplicationTypeEnum.EB);
    }

    /**
     * 体系 F7 的过滤：只列出表单所在应用的体系
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        List<QFilter> filters = new ArrayList<>(1);
        ApplicationTypeEnum app = queryApp(view);
        if (app != null) {
            // When the application is not recognised, no filter is added and every model is
            // listed.
            filters.add(new QFilter("reporttype", "=", app.getIndex()));
        }
        return filters;
    }

    /**
     * 当前用户经角色对该表单的该权限项取得权限的体系，限于该应用
     */
    public static Set<Long> getModelIdsWithPermItem(String formId, ApplicationTypeEnum app, String permItemId) {
        // Delegates with the current user and the entity epm_model.
        return FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", app, formId, permItemId);
    }

    private static boolean isModelOf(Long modelId, ApplicationTypeEnum app) {
        // A null or empty id answers false without a query.
        if (IDUtils.isEmptyLong(modelId)) {
            return false;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter("id", "=", modelId).toArray());
        // A missing model row answers false; the enum index is compared as a string with
        // reporttype.
        return model != null && app.getIndex().equals(model.getString("reporttype"));
    }
}
