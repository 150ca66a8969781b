// Stand-in for the host platform's data set: rows in memory, read once through hasNext/next or a loop.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** A new data set over the rows not read yet. */
    DataSet copy();

    boolean isEmpty();

    @Override
    void close();
}
