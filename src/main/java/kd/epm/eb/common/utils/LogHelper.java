/*
 * Writes one info line per step with the milliseconds since the previous step; the clock starts at
 * construction, so the first step is measured from creation.
 */
package kd.epm.eb.common.utils;

import kd.bos.logging.Log;

/**
 * 分步耗时日志：每一步记下距上一步的毫秒数
 */
public class LogHelper {
    private final String name;
    private final Log log;
    private long last = System.currentTimeMillis();

    public LogHelper(String name, Log log) {
        this.name = name;
        this.log = log;
    }

    public void addInfoLog(String step) {
        long now = System.currentTimeMillis();
        log.info(name + " " + step + " " + (now - last) + "ms");
        last = now;
    }
}
