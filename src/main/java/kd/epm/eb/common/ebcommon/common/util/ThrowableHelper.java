/*
 * Turns exceptions into text, either the full stack trace or a short message found along the cause
 * chain.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常文本
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /**
     * 异常及其堆栈的全文
     */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes each cause as a Caused by section, so the text covers the
        // whole chain.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 异常信息；没有信息时取最内层原因的信息，再没有时取异常类名
     */
    public static String getMessage(Throwable e) {
        Throwable current = e;
        // Walks from e toward its causes and stops at the first non-null message; e.g. a wrapper
        // with a null message whose cause says x returns x, and an empty message counts as found.
        while (current != null) {
            if (current.getMessage() != null) {
                return current.getMessage();
            }
            current = current.getCause();
        }
        // Reached only when every message in the chain is null.
        return e.getClass().getName();
    }

    public static String printError(Throwable e) {
        return toString(e);
    }
}
