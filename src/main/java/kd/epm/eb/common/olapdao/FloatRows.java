/*
 * Holds the float rows read for one float area: the area number, its seq, the float dimensions and
 * a mutable list of FloatRow. Equality and hashing use only number and seq, so two instances with
 * different rows are equal and collapse into one in a set. FloatRow equality uses only the member
 * numbers.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 一个浮动区域（编号 number，在区域的浮动设置中的序号 seq）读出的浮动行：每行为各浮动维度的成员编码。
 * 区域相同（编号与序号）即为同一浮动区域；行相同即各维度成员相同。
 */
public class FloatRows implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String number;
    private final int seq;
    private final List<String> floatDims;
    /**
     * Callers fill this list through getFloatRows; the reference is never replaced.
     */
    private final List<FloatRow> floatRows = new ArrayList<>(16);

    public FloatRows(String number, int seq, List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
    }

    public String getNumber() {
        return number;
    }

    public int getSeq() {
        return seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FloatRows && seq == ((FloatRows) o).seq && Objects.equals(number, ((FloatRows) o).number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, seq);
    }

    /** 一行：各浮动维度的成员编码，按名称排序时的成员名称，按层级排序时各维度的排序号 */
    public static class FloatRow implements Serializable {
        private static final long serialVersionUID = 1L;

        private final List<String> colItems;
        /**
         * Null until setColItemNames is called.
         */
        private List<String> colItemNames;
        /**
         * Sized to the number of members and zero-filled at construction. Callers write the sort
         * numbers into the returned array itself.
         */
        private final int[] sortSeq;

        public FloatRow(List<String> colItems) {
            this.colItems = colItems;
            this.sortSeq = new int[colItems.size()];
        }

        public List<String> getColItems() {
            return colItems;
        }

        public List<String> getColItemNames() {
            return colItemNames;
        }

        public void setColItemNames(List<String> colItemNames) {
            this.colItemNames = colItemNames;
        }

        public int[] getSortSeq() {
            return sortSeq;
        }

        @Override
        public boolean equals(Object o) {
            // Names and sort numbers are ignored, so rows with the same members compare equal even
            // when their sorting data differs.
            return o instanceof FloatRow && colItems.equals(((FloatRow) o).colItems);
        }

        @Override
        public int hashCode() {
            return colItems.hashCode();
        }
    }
}
