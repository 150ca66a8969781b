/*
 * Captures the wall-clock start at construction; cost() can be called repeatedly, each call giving
 * the elapsed time so far.
 */
package kd.epm.eb.common.metrics;

/**
 * 业务指标计时：从创建起计时
 */
public class MetricsTimer {

    private final long start = System.currentTimeMillis();

    /**
     * Milliseconds since the timer was made.
     */
    public long cost() {
        return System.currentTimeMillis() - start;
    }
}
