/*
 * Buffers an uploaded stream in memory once so callers can open any number of fresh readers over
 * the same bytes.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 上传文件流缓存：读入内存后可多次打开
 */
public class ImportStreamHelper {

    private ImportStreamHelper() {
    }

    /**
     * A null stream gives null.
     */
    public static ByteArrayOutputStream cacheInputStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole source to its end; the source stream is not closed here.
        inputStream.transferTo(out);
        return out;
    }

    public static InputStream getInputStream(ByteArrayOutputStream outputStream) {
        // Each call returns an independent stream over a copy of the buffered bytes; the argument
        // must not be null.
        return new ByteArrayInputStream(outputStream.toByteArray());
    }
}
