package kd.epm.eb.spread.template;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 模板模型与其 JSON（模板 data 字段、页面缓存中的形式）的转换
 */
public class TemplateModelJSONUtil {

    public static ITemplateModel parseITemplateModel(String json) {
        return SerializationUtils.fromJsonString(json, TemplateModel.class);
    }

    public static String toJSONString(ITemplateModel templateModel) {
        return SerializationUtils.toJsonString(templateModel);
    }
}
