/*
 * Iterates rows that are already held in memory, so close() has nothing to release. next() past
 * the end throws NoSuchElementException, as the list iterator does.
 */
package kd.epm.eb.common.olapdao;

import java.util.Iterator;
import java.util.List;

/**
 * 读多维库的结果：每个单元格一行，所读维度的成员，其后为金额
 */
public class BgmdOlapReader implements AutoCloseable {

    private final Iterator<Object[]> rows;

    public BgmdOlapReader(List<Object[]> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Object[] next() {
        return rows.next();
    }

    @Override
    public void close() {
    }
}
