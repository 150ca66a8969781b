// Stand-in for the host platform's attachment panel: the files uploaded to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /** What the host does when files are uploaded: they are kept, then the listeners hear them. */
    public void upload(Object... urls) {
        for (Object url : urls) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("url", url);
            attachment.put("name", String.valueOf(url).replaceAll(".*[/\\\\]", ""));
            attachments.add(attachment);
        }
        UploadEvent event = new UploadEvent(this, urls, null);
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.upload(event);
        }
    }
}
