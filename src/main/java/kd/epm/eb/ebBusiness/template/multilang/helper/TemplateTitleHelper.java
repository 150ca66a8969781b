/*
 * Copies the title rows of each source template to its mapped target template, matching rows on
 * the "template" field.
 */
package kd.epm.eb.ebBusiness.template.multilang.helper;

import java.util.Map;

import kd.epm.eb.ebBusiness.template.multilang.service.TemplateTitleBusinessService;
import kd.epm.eb.formplugin.utils.TemplateHelper;

/**
 * 模板的标题：复制模板时一并复制
 */
public class TemplateTitleHelper {

    public static void copyTemplate(Long modelId, Map<Long, Long> sourceToTargetId) {
        TemplateHelper.copyByTemplate(TemplateTitleBusinessService.ENTITY, "template", sourceToTargetId);
    }
}
