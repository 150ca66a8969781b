/*
 * Wraps a single result object handed around while walking a tree.
 */
package kd.epm.eb.common.tree;

/**
 * 遍历树时收集结果的容器
 */
public class Recorder<T> {

    /**
     * The reference is final, but the object it points to can still be changed, so a mutable T
     * lets a walk accumulate into it.
     */
    private final T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }
}
