/*
 * Offers small static helpers for form plugins: reading a custom parameter from the form's show
 * parameters, and limiting a model F7 to the models the user can use.
 */
package kd.epm.eb.formplugin.utils;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 插件公共方法
 */
public class PluginUtils {

    private PluginUtils() {
    }

    public static Object getCustomParams(IFormView view, String key) {
        return view.getFormShowParameter().getCustomParam(key);
    }

    /**
     * 体系 F7 只列出当前用户在本应用中可用的体系：管理的、有本表单功能权限的、经角色授权的。
     */
    public static void setModelFilter(BeforeF7SelectEvent event, IFormView view) {
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(application);
        // The final set is the union of the three sources, so a model from any one of them is
        // listed, and duplicates collapse in the set.
        modelIds.addAll(FunPermissionHelper.getEffectiveByPermModel(view.getEntityId(), application));
        modelIds.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application));
        event.addCustomQFilter(new QFilter("id", "in", modelIds));
    }
}
