/*
 * Logs an info message under the logger of the given class.
 */
package kd.epm.eb.common.utils.base;

import java.util.function.Supplier;

import kd.bos.logging.LogFactory;

/**
 * 日志工具
 */
public class EpmLogUtils {

    private EpmLogUtils() {
    }

    /** 以调用类的日志记下一条信息，信息在记录时才生成。 */
    public static void logSingleSupplier(Class<?> clazz, Supplier<String> message) {
        // The supplier is called here to produce the text, which is then logged at info level.
        LogFactory.getLog(clazz).info(message.get());
    }
}
