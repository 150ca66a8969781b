// Stand-in for the host platform's portal JSON serialization.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> type) {
        return (T) JSON.parseObject(json, type);
    }
}
