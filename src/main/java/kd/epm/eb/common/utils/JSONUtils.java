/*
 * Serializes and parses JSON through one shared Jackson mapper, wrapping its checked IOExceptions
 * as UncheckedIOException.
 */
package kd.epm.eb.common.utils;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 读写（Jackson）
 */
public class JSONUtils {

    /**
     * Unknown JSON fields are ignored instead of failing, so payloads with extra properties still
     * bind.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSONUtils() {
    }

    /**
     * Returns the shared instance, so configuration changes made through it affect every method
     * here.
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String toString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T parse(String json, Class<T> type) {
        try {
            // A null string gives null without calling Jackson; malformed JSON throws
            // UncheckedIOException.
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The JavaType overload serves generic targets such as List<Long>, which a Class cannot
     * express.
     */
    public static <T> T parse(String json, JavaType type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
