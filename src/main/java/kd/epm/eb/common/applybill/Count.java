/*
 * Wraps a mutable int so that a lambda, which can only capture effectively final locals, can
 * increment it.
 */
package kd.epm.eb.common.applybill;

/**
 * 可在 lambda 中累加的计数
 */
public class Count {
    private int count;

    public Count(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void addOne() {
        count++;
    }
}
