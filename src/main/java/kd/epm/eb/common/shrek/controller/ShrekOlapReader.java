/*
 * Walks once over result rows that were already loaded into a list. It holds no connection, so
 * close does nothing, and next throws NoSuchElementException when the rows run out.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.Iterator;
import java.util.List;

/**
 * 多维查询的结果行：所选维度的成员，其后为各度量的值
 */
public class ShrekOlapReader implements AutoCloseable {

    private final Iterator<Object[]> rows;

    public ShrekOlapReader(List<Object[]> rows) {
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
