/*
 * Mutable counter that starts at a given value and goes up by one per call; the count is boxed to
 * Long when read.
 */
package kd.epm.eb.formplugin.task.process.pojo;

/**
 * 递增计数器：任务监控树的节点编号
 */
public class LongCount {
    private long count;

    public LongCount(long count) {
        this.count = count;
    }

    public Long getCount() {
        return count;
    }

    public void addOne() {
        count++;
    }
}
