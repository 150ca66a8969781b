/*
 * Wraps the platform Log for one class. When watch is set, each message is prefixed with the
 * milliseconds elapsed since the logger was created, giving a simple timer across a run of log
 * calls.
 */
package kd.epm.eb.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 带计时的日志：watch 为 true 时在信息前加上距创建时的毫秒数
 */
public class WatchLogger {

    private final Log log;
    private final boolean watch;
    /**
     * Captured once at construction, so every prefix is measured from the moment this instance was
     * made.
     */
    private final long start = System.currentTimeMillis();

    WatchLogger(boolean watch, Class<?> clazz) {
        this.watch = watch;
        this.log = LogFactory.getLog(clazz);
    }

    private String text(Object message) {
        // For example, a message logged 250 ms after creation reads "[250ms] msg". A null message
        // becomes "null".
        return watch ? "[" + (System.currentTimeMillis() - start) + "ms] " + message : String.valueOf(message);
    }

    public void info(String message) {
        log.info(text(message));
    }

    public void error(String message) {
        log.error(text(message));
    }

    public void error(String message, Throwable e) {
        log.error(text(message), e);
    }

    public void error(Throwable e) {
        // Logs the throwable alone, with no elapsed-time prefix.
        log.error(e);
    }
}
