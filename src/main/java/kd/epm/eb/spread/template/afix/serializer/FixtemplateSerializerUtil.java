/*
 * Parses fixed template JSON into a FixTemplateModel through SerializationUtils. The result is
 * typed as Object, so callers cast it.
 */
package kd.epm.eb.spread.template.afix.serializer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

/**
 * 固定模板模型与其 JSON（模板 data 字段、页面缓存与打开参数中的形式）的转换
 */
public class FixtemplateSerializerUtil {

    private FixtemplateSerializerUtil() {
    }

    public static Object read(String json) {
        return SerializationUtils.fromJsonString(json, FixTemplateModel.class);
    }
}
