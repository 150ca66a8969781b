// Stand-in for the host platform's downloadable temporary files: a file's content by its URL's config key and id.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public interface TempFileCacheDownloadable {

    Content get(String configKey, String id);

    /** A stored file: its name and bytes. */
    class Content {
        private final String filename;
        private final byte[] data;

        public Content(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }

        public byte[] getData() {
            return data.clone();
        }
    }
}
