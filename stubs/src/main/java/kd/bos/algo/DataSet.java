// Stand-in of the platform's data set: the rows a query returned, read once in order; copy()
// gives a fresh data set over the same rows.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
