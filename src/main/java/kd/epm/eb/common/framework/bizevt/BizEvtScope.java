/*
 * Page-level bean store built on Java serialization. Beans are serialized, Base64-encoded and
 * stored in the page cache under a prefixed namespace key, so they survive between events handled
 * by new handler instances.
 */
package kd.epm.eb.common.framework.bizevt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import kd.bos.form.IPageCache;

/**
 * 页面级作用域：按命名空间把可序列化的 bean 存入页面缓存，跨多次事件保留。
 */
public class BizEvtScope {
    /**
     * The prefix keeps scope entries apart from other page-cache keys; the namespace "a" is stored
     * as bizevt.scope.a.
     */
    private static final String KEY_PREFIX = "bizevt.scope.";

    private final IPageCache pageCache;

    public BizEvtScope(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public <T> T getBean(String ns, Class<T> type) {
        String text = pageCache.get(KEY_PREFIX + ns);
        // A missing or empty entry reads as null.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            // A stored object of a different class causes cast to throw ClassCastException.
            // Decoding and stream failures are rethrown unchecked, with the namespace in the
            // message.
            return type.cast(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("scope bean " + ns + " cannot be read", e);
        }
    }

    public void putBean(String ns, Object bean) {
        // Putting null clears the namespace, so a later getBean returns null.
        if (bean == null) {
            pageCache.remove(KEY_PREFIX + ns);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A bean that does not implement Serializable fails at this cast with
            // ClassCastException before anything is written.
            out.writeObject((Serializable) bean);
        } catch (IOException e) {
            throw new IllegalStateException("scope bean " + ns + " cannot be written", e);
        }
        // Encoding runs only after try-with-resources has closed the stream, so the byte array is
        // complete.
        pageCache.put(KEY_PREFIX + ns, Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }
}
