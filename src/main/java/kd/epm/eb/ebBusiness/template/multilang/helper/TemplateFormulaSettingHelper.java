/*
 * Keeps template formula settings in step with templates. It copies rows to new template ids,
 * stamps each formula with the view of its dimension, and stores or clears the settings context in
 * the page cache.
 */
package kd.epm.eb.ebBusiness.template.multilang.helper;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingReturnPojo;
import kd.epm.eb.ebBusiness.template.multilang.service.TemplateFormulaSettingBusinessService;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 模板的公式设置：复制模板时一并复制；公式的视图与设置上下文的更新
 */
public class TemplateFormulaSettingHelper {

    public static void copyTemplate(Long modelId, Map<Long, Long> sourceToTargetId) {
        // Copies the settings rows of each source template to its mapped target, matching rows on
        // the "template" field.
        TemplateHelper.copyByTemplate(TemplateFormulaSettingBusinessService.ENTITY, "template", sourceToTargetId);
    }

    private static final String CONTEXT_CACHE = "templateFormulaSettingContext";

    /**
     * 公式记下其维度所用的视图（组织公式记组织维的视图），随模板当前的维度视图更新；已缓存的公式设置上下文作废
     */
    public static void updateTemplateFormulaMap(ITemplateModel templateModel, IPageCache pageCache) {
        Map<String, Map<String, String>> formulaMap = templateModel.getFormulaMap();
        Map<String, Long> views = templateModel.getDimemsionViews();
        if (formulaMap != null && views != null) {
            for (Map<String, String> formula : formulaMap.values()) {
                String type = formula.get(TemplateFormulaUtil.FORMULA_TYPE);
                // A page-view entity formula looks up the entity dimension's view; for any other
                // formula, its type is used directly as the dimension number.
                String dimNumber = FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber().equals(type) ? SysDimensionEnum.Entity.getNumber() : type;
                Long viewId = dimNumber == null ? null : views.get(dimNumber);
                // Formulas with no view for their dimension keep whatever viewId they already had.
                if (viewId != null) {
                    formula.put("viewId", String.valueOf(viewId));
                }
            }
        }
        // The context is dropped even when the maps are null, so the next settings page never
        // starts from a stale context.
        pageCache.remove(CONTEXT_CACHE);
    }

    /**
     * 公式设置页的返回存入页面缓存，作为下次设置的上下文
     */
    public static void updateTemplateFormulaSettingContextCache(IPageCache pageCache, TemplateFormulaSettingReturnPojo returnPojo) {
        if (returnPojo == null) {
            pageCache.remove(CONTEXT_CACHE);
        } else {
            pageCache.put(CONTEXT_CACHE, SerializationUtils.serializeToBase64(returnPojo));
        }
    }
}
