/*
 * Builds the JSON for a fixed report as an object holding the template id, the sheets and the
 * range of each data area. The sheets value is the JSON string from EbSpreadManagerSerializerUtil,
 * so it is nested as a string value rather than as an array, and readers must parse it a second
 * time.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;

/**
 * 固定报表的表格管理转 JSON：模板 id、表格及各数据区域的范围
 */
public class FixSpreadManagerSerializerUtil {

    private FixSpreadManagerSerializerUtil() {
    }

    public static String toJson(Long templateId, IEbSpreadManager spreadManager) {
        // LinkedHashMap keeps the keys in the output in the order templateId, sheets, areas.
        Map<String, Object> json = new LinkedHashMap<>(4);
        json.put("templateId", templateId);
        json.put("sheets", EbSpreadManagerSerializerUtil.toJson(spreadManager));
        List<Object> areas = new ArrayList<>(2);
        // A null area list still writes an empty areas array instead of leaving the key out.
        if (spreadManager.getMultiAreaManager() != null) {
            for (MultiAreaManager area : spreadManager.getMultiAreaManager()) {
                areas.add(area.getAreaRange());
            }
        }
        json.put("areas", areas);
        return SerializationUtils.toJsonString(json);
    }
}
