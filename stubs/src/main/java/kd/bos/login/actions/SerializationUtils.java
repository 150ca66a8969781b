// Stand-in for the host platform's login-side serialization helpers: the same as the entity layer's.
package kd.bos.login.actions;

import java.util.List;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(json, type);
    }

    public static String serializeToBase64(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value);
    }

    public static <T> T deSerializeFromBase64(String text) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }
}
