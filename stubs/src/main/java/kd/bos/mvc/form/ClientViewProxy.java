// Stand-in for the host platform's channel to the client: the actions sent to it are recorded in order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Map<String, Object>> actions = new ArrayList<>();

    @Override
    public void addAction(String action, Object param) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("action", action);
        entry.put("param", param);
        actions.add(entry);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        addAction(key + "." + methodName, args == null ? null : java.util.Arrays.asList(args));
    }

    /** The host sends this call ahead of the view's other changes; here calls are recorded in order. */
    @Override
    public void preInvokeControlMethod(String key, String methodName, Object... args) {
        invokeControlMethod(key, methodName, args);
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        addAction(key + "." + property, value);
    }

    @Override
    public List<Map<String, Object>> getActions() {
        return actions;
    }
}
