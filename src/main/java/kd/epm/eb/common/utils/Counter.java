/*
 * A mutable int count that starts at zero and goes up by one for each addOne call.
 */
package kd.epm.eb.common.utils;

/**
 * 计数器
 */
public class Counter {

    /**
     * Starts at 0. It is not synchronized, so it is meant for one thread at a time.
     */
    private int size;

    public void addOne() {
        size++;
    }

    public int getSize() {
        return size;
    }
}
