/*
 * Checks, before a template is saved, that the dimension relations it uses include no hidden
 * dimension. It gathers hidden dimension numbers from the template model and queries the
 * dimensions in the selected relations. On the first clash it shows a tip on the view and returns
 * true; in every other case it returns false.
 */
package kd.epm.eb.formplugin.template;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 模板的维度关系：启用维度关系的模板，所选维度关系涉及的维度不能是隐藏维
 */
public class BgTemplateDimRelationPlugin {

    /**
     * Shared stateless instance; all input comes through the method's arguments.
     */
    private static final BgTemplateDimRelationPlugin INSTANCE = new BgTemplateDimRelationPlugin();

    public static BgTemplateDimRelationPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * 所选维度关系涉及隐藏维时提示并返回 true
     */
    public boolean invalidHideDimRelation(ITemplateModel templateModel, IFormView view) {
        BgTemplate baseInfo = templateModel.getTemplateBaseInfo();
        // Templates without dimension relations enabled, or with no base info, pass.
        if (baseInfo == null || !KdUtils.getBoolean(baseInfo.getIsDimRelation())) {
            return false;
        }
        List<Long> relationIds = baseInfo.getDimRelations();
        if (relationIds == null || relationIds.isEmpty()) {
            return false;
        }
        // Hidden dimensions come from two sources, the hidden dimension entries and a list of
        // dimension numbers, merged into one set so duplicates count once.
        Set<String> hideDims = new HashSet<>(8);
        if (templateModel.getHidedimentry() != null) {
            for (IViewPointDimensionEntry entry : templateModel.getHidedimentry()) {
                hideDims.add(entry.getDimension().getNumber());
            }
        }
        if (templateModel.getHideDimStringList() != null) {
            hideDims.addAll(templateModel.getHideDimStringList());
        }
        // With no hidden dimensions there is nothing to compare, and the query is skipped.
        if (hideDims.isEmpty()) {
            return false;
        }
        // The query reads the relation's entry rows, so a relation with three dimensions yields
        // three rows, each with the relation number and one dimension number.
        for (DynamicObject row : QueryServiceHelper.query("epm_dimensionrelation", "number, entryentity.dimension.number",
                new QFilter("id", "in", relationIds).toArray())) {
            String dimNumber = row.getString("entryentity.dimension.number");
            if (hideDims.contains(dimNumber)) {
                // Only the first clash found is reported, naming the relation's number and the
                // dimension.
                view.showTipNotification(ResManager.loadResFormat("维度关系“%1”中的维度“%2”为隐藏维，请调整后保存。",
                        "BgTemplateDimRelationPlugin_0", "epm-eb-formplugin", row.getString("number"), dimNumber));
                return true;
            }
        }
        return false;
    }
}
