/*
 * Per-thread string store. The value stays until it is set again, and get returns null on a thread
 * that never set it.
 */
package kd.epm.eb.common.olapdao;

/**
 * 多维库写入的追踪信息：当前线程这次写入所属的业务单据（编码或记录）
 */
public class OlapTraceServiceHelper {
    private static final ThreadLocal<String> TRACE_OP_INFO = new ThreadLocal<>();

    private OlapTraceServiceHelper() {
    }

    public static void setTraceOpInfo(String opInfo) {
        TRACE_OP_INFO.set(opInfo);
    }

    public static String getTraceOpInfo() {
        return TRACE_OP_INFO.get();
    }
}
