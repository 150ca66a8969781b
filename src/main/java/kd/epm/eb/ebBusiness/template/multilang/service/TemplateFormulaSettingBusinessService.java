/*
 * Deletes the formula settings of the given templates through a single shared instance. ENTITY
 * also serves TemplateFormulaSettingHelper when copying.
 */
package kd.epm.eb.ebBusiness.template.multilang.service;

import java.util.List;

import kd.epm.eb.formplugin.utils.TemplateHelper;

/**
 * 模板的公式设置（eb_templateformulasetting：model、template）
 */
public class TemplateFormulaSettingBusinessService {

    public static final String ENTITY = "eb_templateformulasetting";
    private static final TemplateFormulaSettingBusinessService INSTANCE = new TemplateFormulaSettingBusinessService();

    public static TemplateFormulaSettingBusinessService getInstance() {
        return INSTANCE;
    }

    public void deleteCollection(Long modelId, List<Long> templateIds) {
        // Rows are matched on the "template" field.
        TemplateHelper.deleteByTemplate(ENTITY, "template", templateIds);
    }
}
