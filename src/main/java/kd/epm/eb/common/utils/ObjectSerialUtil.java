/*
 * Turns Serializable objects into Base64 text and back, so the output of toByteSerialized is the
 * expected input of deSerializedBytes. It also wraps fastjson's generic parsing.
 */
package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

/**
 * 对象序列化：Java 序列化为 Base64 字符串并还原；JSON 按类型解析
 */
public class ObjectSerialUtil {

    public static String toByteSerialized(Object obj) {
        if (obj == null) {
            return null;
        }
        // Objects that are not Serializable throw NotSerializableException, which surfaces as
        // IllegalStateException.
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static Object deSerializedBytes(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, which is
        // not caught here; stream or class-loading failures become IllegalStateException.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * TypeReference keeps generic type arguments, so List<Long> targets parse with their element
     * types; the features pass through to fastjson.
     */
    public static <T> T parseObject(String json, TypeReference<T> type, Feature... features) {
        return JSON.parseObject(json, type, features);
    }
}
