package kd.epm.eb.ebBusiness.template.multilang.helper;

import java.util.Map;

import kd.epm.eb.ebBusiness.template.multilang.service.TemplateFormulaSettingBusinessService;
import kd.epm.eb.formplugin.utils.TemplateHelper;

/**
 * 模板的公式设置：复制模板时一并复制
 */
public class TemplateFormulaSettingHelper {

    public static void copyTemplate(Long modelId, Map<Long, Long> sourceToTargetId) {
        TemplateHelper.copyByTemplate(TemplateFormulaSettingBusinessService.ENTITY, "template", sourceToTargetId);
    }
}
