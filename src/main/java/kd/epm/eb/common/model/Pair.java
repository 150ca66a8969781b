/*
 * Pair subclass that adds getValue as another name for the right element.
 */
package kd.epm.eb.common.model;

/**
 * 一对值，同 {@link kd.epm.eb.common.Pair}
 */
public class Pair<L, R> extends kd.epm.eb.common.Pair<L, R> {

    private static final long serialVersionUID = 1L;

    public Pair(L left, R right) {
        super(left, right);
    }

    public R getValue() {
        return getRight();
    }
}
