// Stand-in for the host platform's channel of actions sent to the client.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    void preInvokeControlMethod(String key, String methodName, Object... args);

    void setFieldProperty(String key, String property, Object value);

    List<Map<String, Object>> getActions();
}
