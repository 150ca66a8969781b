// Stand-in for the host platform's URL service: image paths under this machine's address.
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
