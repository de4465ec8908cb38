package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's data set implementation: a list of flat query rows. Iterating it
 * consumes the rows, as a data set is read once; a row reads its values as DynamicObject does
 * (null gives 0, "" or ZERO).
 */
public final class ListDataSet implements DataSet {
    private final DynamicObjectType rowType;
    private final List<DynamicObject> rows;
    private int next;

    public ListDataSet(DynamicObjectType rowType, List<DynamicObject> rows) {
        this.rowType = rowType;
        this.rows = rows;
    }

    public DynamicObjectType getRowType() {
        return rowType;
    }

    /** The rows not read yet; they count as read. */
    public List<DynamicObject> remaining() {
        List<DynamicObject> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return rest;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        DynamicObject row = rows.get(next++);
        return new Row() {
            @Override
            public Long getLong(String field) {
                return row.getLong(field);
            }

            @Override
            public String getString(String field) {
                return row.getString(field);
            }

            @Override
            public BigDecimal getBigDecimal(String field) {
                return row.getBigDecimal(field);
            }
        };
    }

    /**
     * Does nothing here, whereas a platform data set releases its query resources on close.
     */
    @Override
    public void close() {
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return () -> {
            Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
            for (DynamicObject row : remaining()) {
                List<Object> key = new ArrayList<>();
                for (String field : fields) {
                    key.add(row.get(field));
                }
                if (!groups.containsKey(key)) {
                    DynamicObject group = new DynamicObject(rowType);
                    for (String field : fields) {
                        group.getValues().put(field, row.get(field));
                    }
                    groups.put(key, group);
                }
            }
            return new ListDataSet(rowType, new ArrayList<>(groups.values()));
        };
    }
}
