package kd.bos.algo;

/**
 * Stand-in for the platform's data set row: values by field path or select alias.
 */
public interface Row {

    Long getLong(String field);

    String getString(String field);

    java.math.BigDecimal getBigDecimal(String field);
}
