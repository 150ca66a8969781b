/*
 * Checks, when a template opens, that each member view its dimensions use still exists in the
 * model cache, and collects one message for each view that does not.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 动态模板设计器打开模板时的校验
 */
public class DynamicTemplateProcessHelper {

    /**
     * 模板各维度选用的成员视图在体系中仍在；不在的维度逐个列出，都在时为空
     */
    public static StringBuilder updateView(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper) {
        StringBuilder invalid = new StringBuilder();
        Map<String, Long> views = templateModel.getDimensionView();
        if (views == null) {
            return invalid;
        }
        for (Map.Entry<String, Long> view : views.entrySet()) {
            // A null or zero view id is skipped and never reported.
            if (view.getValue() == null || view.getValue() == 0L) {
                continue;
            }
            Dimension dimension = modelCacheHelper.getDimension(view.getKey());
            // A dimension missing from the cache is reported the same way as a missing view.
            // Messages are appended with no separator, so the builder is empty only when every
            // view is valid.
            if (dimension == null || dimension.getView(view.getValue()) == null) {
                invalid.append(ResManager.loadResFormat("维度“%s”所选的成员视图已不存在。", "DynamicTemplateProcessHelper_0",
                        "epm-eb-formplugin", view.getKey()));
            }
        }
        return invalid;
    }
}
