/*
 * Builds up one log text instead of writing a line per step; for example, title "calc" followed by
 * add("load") gives "calc load(15ms)". The first add measures from construction, and addInfo
 * leaves the timer untouched.
 */
package kd.epm.eb.common.utils;

/**
 * 分段记录耗时的日志文本：每段记下说明和距上一段的毫秒数。
 */
public class LogStats {
    private final StringBuilder text;
    private long last = System.currentTimeMillis();

    public LogStats(String title) {
        this.text = new StringBuilder(title);
    }

    public void add(String step) {
        long now = System.currentTimeMillis();
        text.append(' ').append(step).append('(').append(now - last).append("ms)");
        last = now;
    }

    /** 记下一条说明，不计耗时。 */
    public void addInfo(String info) {
        text.append(' ').append(info);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
