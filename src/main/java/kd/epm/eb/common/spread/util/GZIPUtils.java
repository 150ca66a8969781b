/*
 * Compresses and restores byte arrays in GZIP format in memory and wraps IOException in
 * UncheckedIOException, so callers need no checked handling.
 */
package kd.epm.eb.common.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 压缩
 */
public class GZIPUtils {

    private GZIPUtils() {
    }

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream at the end of the try writes the GZIP trailer. Only after that does
        // the buffer hold a complete stream, which is why toByteArray runs after the block.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static byte[] uncompress(byte[] data) {
        // Input that is not GZIP data fails with an IOException, which reaches the caller as an
        // UncheckedIOException.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gzip.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * UTF-8 文本压缩后转 Base64
     */
    public static String zipAndBase64(String text) {
        // Uses the standard Base64 alphabet with padding.
        return Base64.getEncoder().encodeToString(compress(text.getBytes(StandardCharsets.UTF_8)));
    }
}
