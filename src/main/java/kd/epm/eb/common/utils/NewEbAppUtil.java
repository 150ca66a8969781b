package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 新预算应用（eb）的判断
 */
public class NewEbAppUtil {

    private NewEbAppUtil() {
    }

    /**
     * The page runs in the new budget app.
     */
    public static boolean isNewEbApp(IFormView view) {
        return view != null && ApplicationTypeEnum.EB.getAppnum().equals(view.getFormShowParameter().getAppId());
    }

    /**
     * The page, or the page it was opened from, runs in the new budget app.
     */
    public static boolean isNewEbForm(IFormView view) {
        return isNewEbApp(view) || (view != null && isNewEbApp(view.getParentView()));
    }

    public static boolean isNewEbModel(Long modelId) {
        return !IDUtils.isEmptyLong(modelId) && ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
    }
}
