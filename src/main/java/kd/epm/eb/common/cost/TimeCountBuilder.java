/*
 * Measures elapsed milliseconds per thread, counted from the first time that thread reads the
 * count.
 */
package kd.epm.eb.common.cost;

/**
 * 耗时统计：按线程从第一次取用起计时
 */
public class TimeCountBuilder {

    /**
     * withInitial stamps the clock lazily, so each thread's start is the moment of its first
     * get().
     */
    private static final ThreadLocal<Long> START = ThreadLocal.withInitial(System::currentTimeMillis);

    private TimeCountBuilder() {
    }

    /**
     * Milliseconds since this thread first asked.
     */
    public static Long getTimeCount() {
        return System.currentTimeMillis() - START.get();
    }
}
