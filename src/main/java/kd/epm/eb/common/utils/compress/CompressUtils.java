/*
 * Decodes Base64 text, gunzips it and parses the UTF-8 JSON into the requested type with fastjson,
 * all through one shared instance.
 */
package kd.epm.eb.common.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;

/**
 * 缓存数据的解压：Base64 的 gzip 压缩 JSON 文本还原为对象
 */
public class CompressUtils {

    private static final CompressUtils INSTANCE = new CompressUtils();

    public static CompressUtils get() {
        return INSTANCE;
    }

    public <T> T unCompress(String text, Class<T> type) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), type);
        } catch (IOException e) {
            // Only I/O failures, such as text that is not gzip data, become KDBizException, which
            // carries just the message; malformed Base64 makes the decoder throw
            // IllegalArgumentException, which is not caught here.
            throw new KDBizException(e.getMessage());
        }
    }
}
