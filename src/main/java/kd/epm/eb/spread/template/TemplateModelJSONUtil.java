/*
 * Converts template models to and from JSON through the platform's SerializationUtils; parsing
 * always builds the concrete TemplateModel class.
 */
package kd.epm.eb.spread.template;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 模板模型与其 JSON（模板 data 字段、页面缓存中的形式）的转换
 */
public class TemplateModelJSONUtil {

    public static ITemplateModel parseITemplateModel(String json) {
        return SerializationUtils.fromJsonString(json, TemplateModel.class);
    }

    /** 模型的 JSON；没有模型（本次请求未取过模型）则没有 JSON，调用方缓存中的模型保持不变 */
    public static String toJSONString(ITemplateModel templateModel) {
        // A null model fails at once with a NullPointerException naming templateModel.
        return SerializationUtils.toJsonString(java.util.Objects.requireNonNull(templateModel, "templateModel"));
    }
}
