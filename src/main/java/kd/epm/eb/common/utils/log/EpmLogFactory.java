/*
 * Returns a platform logger for the given class by delegating straight to LogFactory; the class
 * holds no state and cannot be instantiated.
 */
package kd.epm.eb.common.utils.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预算应用的日志
 */
public class EpmLogFactory {

    private EpmLogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return LogFactory.getLog(type);
    }
}
