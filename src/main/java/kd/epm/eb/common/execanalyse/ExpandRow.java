/*
 * Tree node for an expanded row in the grid, linked upward through parent, with child positions
 * kept as plain integers rather than nodes.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 执行分析表格中展开的一个结点：根结点的 row 为表格行号，子结点的 row 为其在父结点中的相对位置；
 * sum 为展开出的行数，children 为已展开的子结点位置
 */
public class ExpandRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;

    /**
     * Part of equality, so a child's identity includes its whole chain of ancestors.
     */
    private final ExpandRow parent;

    private final String member;

    private int sum;

    private final List<Integer> children = new ArrayList<>(16);

    public ExpandRow(int row, String member, int sum) {
        this(row, null, member, sum);
    }

    public ExpandRow(int row, ExpandRow parent, String member, int sum) {
        this.row = row;
        this.parent = parent;
        this.member = member;
        this.sum = sum;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public ExpandRow getParent() {
        return parent;
    }

    public String getMember() {
        return member;
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public List<Integer> getChildren() {
        return children;
    }

    /**
     * Nodes are equal by place and member, so a node read back from the page cache finds itself
     * in maps keyed by the hash code.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExpandRow)) {
            return false;
        }
        ExpandRow other = (ExpandRow) o;
        // Compares the parent chain recursively. Sum and children are left out, so a node stays
        // equal after rows are added under it; changing row through setRow changes its hash and
        // can lose it in a hash map.
        return row == other.row && Objects.equals(member, other.member) && Objects.equals(parent, other.parent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(row, member, parent);
    }

    @Override
    public String toString() {
        // Example: member "A" at row 3 with 2 expanded rows and children [0, 1] prints A@3(2)[0,
        // 1].
        return member + "@" + row + "(" + sum + ")" + children;
    }
}
