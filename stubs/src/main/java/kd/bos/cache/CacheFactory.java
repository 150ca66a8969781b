// Stand-in for the host platform's cache factory: in-process caches and the temporary-file cache.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final MemoryTempFileCache tempFileCache = new MemoryTempFileCache();

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** Temporary files in memory; a URL names a file by config key and id, as the host's download URLs do. */
    static final class MemoryTempFileCache implements TempFileCache, TempFileCacheDownloadable {
        private static final String CONFIG_KEY = "tempfile";
        private final Map<String, Content> files = new LinkedHashMap<>();

        @Override
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            try {
                return saveAsUrl(name, in.readAllBytes(), timeoutSeconds);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public synchronized String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
            String id = UUID.randomUUID().toString();
            files.put(id, new Content(name, data.clone()));
            return "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
        }

        @Override
        public String compress(String zipName, String[] urls, int timeoutSeconds) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (String url : urls) {
                    Content c = content(url);
                    if (c != null) {
                        zip.putNextEntry(new ZipEntry(c.getFilename()));
                        zip.write(c.getData());
                        zip.closeEntry();
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return saveAsUrl(zipName, bytes.toByteArray(), timeoutSeconds);
        }

        @Override
        public InputStream getInputStream(String url) {
            Content c = content(url);
            return c == null ? null : new ByteArrayInputStream(c.getData());
        }

        @Override
        public boolean exists(String url) {
            return content(url) != null;
        }

        @Override
        public synchronized void remove(String url) {
            files.remove(idOf(url));
        }

        @Override
        public synchronized Content get(String configKey, String id) {
            return files.get(id);
        }

        private synchronized Content content(String url) {
            return url == null ? null : files.get(idOf(url));
        }

        private static String idOf(String url) {
            String query = URI.create(url).getRawQuery();
            if (query != null) {
                for (String param : query.split("&")) {
                    if (param.startsWith("id=")) {
                        return param.substring(3);
                    }
                }
            }
            return url;
        }
    }
}
