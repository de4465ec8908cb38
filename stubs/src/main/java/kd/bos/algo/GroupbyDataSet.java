package kd.bos.algo;

/**
 * Stand-in for the platform's grouping of a data set; without aggregates it gives one row per
 * distinct combination of the grouped fields.
 */
public interface GroupbyDataSet {

    DataSet finish();
}
