/*
 * Forwards string-based serialization to the common utils class of the same name and parses JSON
 * with fastjson into a generic target type.
 */
package kd.epm.eb.common.ebcommon.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

/**
 * 对象与 JSON 文本的转换
 */
public class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    /**
     * Both serialization methods pass their argument straight to the common utils class and return
     * its result unchanged.
     */
    public static String toByteSerialized(Object obj) {
        return kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(obj);
    }

    public static Object deSerializedBytes(String str) {
        return kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(str);
    }

    /**
     * The TypeReference carries the full generic type, e.g. Map<String, List<Long>>, which a plain
     * Class argument could not express.
     */
    public static <T> T parseObject(String json, TypeReference<T> type, Feature... features) {
        return JSON.parseObject(json, type, features);
    }
}
