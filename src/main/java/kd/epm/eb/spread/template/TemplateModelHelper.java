/*
 * Loads a template record of eb_templateentity by id and returns its parsed model together with
 * the raw JSON of its data field. Both sides of the pair come from the same loaded record, so they
 * describe the same saved state.
 */
package kd.epm.eb.spread.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 按 id 取模板模型
 */
public class TemplateModelHelper {

    private TemplateModelHelper() {
    }

    /**
     * 模板模型及其 JSON；模板不存在时左值为 null
     *
     * @param fromDb 是否直接读库（否则可用缓存）
     */
    public static Pair<ITemplateModel, String> getTemplateModel(String templateId) {
        return getTemplateModel(templateId, false);
    }

    public static Pair<ITemplateModel, String> getTemplateModel(String templateId, boolean fromDb) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        // A missing template gives a pair with null on both sides, so callers must check the model
        // before using it.
        if (template == null) {
            return Pair.of(null, null);
        }
        return Pair.of(TemplateHelper.parseTemplateModel(template), template.getString("data"));
    }
}
