/*
 * Deletes the title rows of the given templates through a single shared instance. ENTITY also
 * serves TemplateTitleHelper when copying.
 */
package kd.epm.eb.ebBusiness.template.multilang.service;

import java.util.List;

import kd.epm.eb.formplugin.utils.TemplateHelper;

/**
 * 模板的标题（eb_templatetitle：model、template）
 */
public class TemplateTitleBusinessService {

    public static final String ENTITY = "eb_templatetitle";
    private static final TemplateTitleBusinessService INSTANCE = new TemplateTitleBusinessService();

    public static TemplateTitleBusinessService getInstance() {
        return INSTANCE;
    }

    public void deleteCollection(Long modelId, List<Long> templateIds) {
        // Rows are matched on the "template" field.
        TemplateHelper.deleteByTemplate(ENTITY, "template", templateIds);
    }
}
