/*
 * Converts between objects and JSON with two shared Jackson mappers. One writes every field and
 * the other skips null fields, and both ignore unknown fields when reading. Every checked Jackson
 * failure is rethrown as IllegalArgumentException with the original as its cause, so callers need
 * no try blocks. The readValue methods return null for empty input instead of failing.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 读写（Jackson）：未知字段忽略；转换失败抛出非受检异常。
 */
public class JsonUtils {

    /**
     * Built once and shared. A configured ObjectMapper can be used from many threads, so neither
     * mapper is changed after construction.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Used only for writing. Dropping nulls lets ElementUtils turn only the style properties that
     * are set into CSS.
     */
    private static final ObjectMapper WITHOUT_NULL_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private JsonUtils() {
    }

    public static String getJsonString(Object obj) {
        return write(MAPPER, obj);
    }

    /** 不输出值为 null 的字段。 */
    public static String getWithoutNullJsonString(Object obj) {
        return write(WITHOUT_NULL_MAPPER, obj);
    }

    private static String write(ObjectMapper mapper, Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** 空文本返回 null。 */
    public static <T> T readValue(String json, Class<T> type) {
        // Empty text also returns null, so a missing page-cache entry reads as absent instead of
        // raising a parse error.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T readValue(String json, TypeReference<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** 节点为空（或 JSON null）时返回 null。 */
    public static <T> T readValue(JsonNode node, Class<T> type) {
        // A JSON null node also yields null.
        if (node == null || node.isNull()) {
            return null;
        }
        try {
            return MAPPER.treeToValue(node, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Unlike the readValue methods, there is no empty-text check here; the text goes straight to
     * Jackson.
     */
    public static JsonNode readTree(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
