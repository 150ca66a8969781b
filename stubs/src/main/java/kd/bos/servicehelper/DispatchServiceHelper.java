// Stand-in for the host platform's service dispatch: runs the named service's method in-process when its
// class is on the class path (kd.<cloud>.<app>.mservice.<Service>Impl, …), else fails.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        String base = "kd." + cloudId + "." + appId + ".";
        for (String name : new String[]{base + "mservice." + serviceName + "Impl", base + "mservice." + serviceName,
                base + "service." + serviceName + "Impl", base + "service." + serviceName}) {
            Class<?> type;
            try {
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (type.isInterface()) {
                continue;
            }
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    try {
                        Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null
                                : type.getDeclaredConstructor().newInstance();
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                    } catch (ReflectiveOperationException | IllegalArgumentException e) {
                        // not this overload: try the next one
                    }
                }
            }
        }
        throw new KDBizException("service not available: " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }
}
