/*
 * Creates a WatchLogger for a class that times its messages when watch is true.
 */
package kd.epm.eb.common.log;

/**
 * 日志工厂
 */
public class BcmLogFactory {

    private BcmLogFactory() {
    }

    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(watch, clazz);
    }
}
