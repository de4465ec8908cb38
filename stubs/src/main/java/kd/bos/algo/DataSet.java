package kd.bos.algo;

import java.util.Iterator;

/**
 * Stand-in for the platform's data set: query rows read once, in order, by iteration.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    void close();

    GroupbyDataSet groupBy(String[] fields);
}
