// Stand-in for the host platform's temporary-file cache: files kept in memory, each under a download URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    String saveAsUrl(String name, byte[] data, int timeoutSeconds);

    String compress(String zipName, String[] urls, int timeoutSeconds);

    InputStream getInputStream(String url);

    boolean exists(String url);

    void remove(String url);
}
