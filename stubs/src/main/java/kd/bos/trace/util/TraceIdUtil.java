// Stand-in for the host platform's trace-id helper: the trace id of the request context.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

public final class TraceIdUtil {

    private TraceIdUtil() {
    }

    public static void setCurrentTraceId(String traceId) {
        RequestContext.get().setTraceId(traceId);
    }

    public static String getCurrentTraceId() {
        return RequestContext.get().getTraceId();
    }
}
