/*
 * Holds an immutable pair of values, serializable when both values are. p1 and p2 are public
 * copies of left and right, and getKey is the same as getLeft.
 */
package kd.epm.eb.common;

import java.io.Serializable;

/**
 * 一对值
 */
public class Pair<L, R> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final L left;

    private final R right;

    /**
     * Set from the same constructor arguments as left and right, so reading p1 or p2 always gives
     * the same value as the getters.
     */
    public final L p1;

    public final R p2;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
        this.p1 = left;
        this.p2 = right;
    }

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public L getKey() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
