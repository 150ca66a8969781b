// Stand-in for the maker's open API library: the body of a call to another tenant's service.
package kd.epm.epbs.common.openapi.bean;

import java.io.Serializable;
import java.util.Map;

public class OpenApiRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> body;

    public OpenApiRequest(Map<String, Object> body) {
        this.body = body;
    }

    public Map<String, Object> getBody() { return body; }
}
