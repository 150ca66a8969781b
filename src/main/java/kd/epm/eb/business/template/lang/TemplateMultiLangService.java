/*
 * Copies the multilingual text rows of templates when templates are copied, passing the shared
 * entity name, the template field and the source-to-target id map to TemplateHelper.
 */
package kd.epm.eb.business.template.lang;

import java.util.Map;

import kd.epm.eb.formplugin.utils.TemplateHelper;

/**
 * 模板的多语言文本：复制模板时一并复制
 */
public class TemplateMultiLangService {

    private static final TemplateMultiLangService INSTANCE = new TemplateMultiLangService();

    public static TemplateMultiLangService getInstance() {
        return INSTANCE;
    }

    public void copyMultiLang(Long modelId, Map<Long, Long> sourceToTargetId) {
        TemplateHelper.copyByTemplate(TemplateMultiLangDao.ENTITY, "template", sourceToTargetId);
    }
}
