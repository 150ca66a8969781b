/*
 * Deletes the multilingual text rows of templates through TemplateHelper, matching the template
 * field against the given ids; the entity name is shared with the copy service in this package.
 */
package kd.epm.eb.business.template.lang;

import java.util.List;

import kd.epm.eb.formplugin.utils.TemplateHelper;

/**
 * 模板的多语言文本（eb_templatemultilang：model、template）
 */
public class TemplateMultiLangDao {

    static final String ENTITY = "eb_templatemultilang";
    private static final TemplateMultiLangDao INSTANCE = new TemplateMultiLangDao();

    public static TemplateMultiLangDao getInstance() {
        return INSTANCE;
    }

    public void deleteByTemplate(Long modelId, List<Long> templateIds) {
        TemplateHelper.deleteByTemplate(ENTITY, "template", templateIds);
    }
}
