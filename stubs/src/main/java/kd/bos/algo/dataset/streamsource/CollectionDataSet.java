// Stand-in for the host platform's in-memory data set over a list of value arrays.
package kd.bos.algo.dataset.streamsource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.env.Environment;

public class CollectionDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public CollectionDataSet(Environment env, Collection<Object[]> rows, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    public CollectionDataSet(RowMeta rowMeta, Collection<Object[]> rows) {
        this(null, rows, rowMeta);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new CollectionDataSet(rowMeta, rows.subList(cursor, rows.size()));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
