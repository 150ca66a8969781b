/*
 * Turns any Serializable object into Base64 text through Java serialization and gzip, and back
 * again. This is a different format from the JSON that CompressUtils reads, so text made by one
 * cannot be read by the other.
 */
package kd.epm.eb.common.utils.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * 压缩工具：对象序列化后 gzip 压缩，再转为 Base64 文本。
 */
public class NewGzipUtils {

    private NewGzipUtils() {
    }

    public static String compressToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            // A value that is not Serializable fails here with an IOException and comes out as
            // IllegalStateException.
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException("compress failed", e);
        }
        // Runs only after try-with-resources has closed the streams and written the gzip trailer;
        // reading the bytes inside the block would give incomplete data.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** compressToBase64 的逆过程；空文本为 null。 */
    public static Object unCompressFormBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.util.zip.GZIPInputStream(
                new java.io.ByteArrayInputStream(Base64.getDecoder().decode(text))))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("uncompress failed", e);
        }
    }

    /**
     * compress and unCompress are plain aliases of the two Base64 methods.
     */
    public static String compress(Object obj) {
        return compressToBase64(obj);
    }

    public static Object unCompress(String text) {
        return unCompressFormBase64(text);
    }
}
