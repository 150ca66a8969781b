/*
 * Reads one row from eb_paramsetting for the model id and the enum constant's name, then converts
 * its text value into a boolean, an int, or an int taken from a JSON object of child values. Every
 * public getter goes through getValue, so each call runs its own query and nothing is cached.
 */
package kd.epm.eb.common.params;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.base.ObjUtils;

/**
 * 体系参数的查询：参数设置（eb_paramsetting：model、number、value）中体系的参数值；
 * 带子项的参数，其值为子项到值的 JSON 对象。未设置的参数为 false 或 0。
 */
public class ParamQueryServiceHelper {

    private static final String ENTITY = "eb_paramsetting";

    private ParamQueryServiceHelper() {
    }

    public static boolean getBoolean(Long modelId, ParamEnum param) {
        String value = getValue(modelId, param);
        // True for "1" or for any casing of "true"; a missing row, "0" or any other text gives
        // false.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public static int getInt(Long modelId, ParamEnum param) {
        String value = getValue(modelId, param);
        // A missing row or blank text gives 0, and surrounding spaces are trimmed, so " 12 " gives
        // 12; non-numeric text makes parseInt throw.
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    public static int getChildInt(Long modelId, ParamEnum param, String childKey) {
        String value = getValue(modelId, param);
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        // For example, a value of {"a":3} with childKey "a" gives 3, and a key that is absent
        // gives 0.
        Map<String, Object> children = SerializationUtils.fromJsonString(value, Map.class);
        Integer child = ObjUtils.getInteger(children.get(childKey));
        return child == null ? 0 : child;
    }

    private static String getValue(Long modelId, ParamEnum param) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value",
                new QFilter("model", "=", modelId).and("number", "=", param.name()).toArray());
        return row == null ? null : row.getString("value");
    }
}
