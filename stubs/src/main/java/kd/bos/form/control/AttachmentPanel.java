// Stand-in for the host platform's attachment panel: the files uploaded to it.
package kd.bos.form.control;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /**
     * What the host does when files are uploaded: a local file is put in the temporary-file cache under a URL,
     * the files are kept, then the listeners hear them, each as a map with its url and name.
     */
    public void upload(Object... urls) {
        List<Map<String, Object>> uploaded = new ArrayList<>();
        for (Object url : urls) {
            String name = String.valueOf(url).replaceAll(".*[/\\\\]", "");
            Path file = Paths.get(String.valueOf(url));
            if (Files.isRegularFile(file)) {
                try {
                    url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, Files.readAllBytes(file), 7200);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("url", url);
            attachment.put("name", name);
            attachments.add(attachment);
            uploaded.add(attachment);
        }
        UploadEvent event = new UploadEvent(this, uploaded.toArray(), null);
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.upload(event);
        }
    }
}
