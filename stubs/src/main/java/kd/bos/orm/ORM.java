package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's ORM: turns a data set into plain rows.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The data set's unread rows, keyed as the data set keys them. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        // Only a ListDataSet passes this cast; the platform's ORM turns any DataSet into rows.
        ListDataSet rows = (ListDataSet) dataSet;
        DynamicObjectCollection plain = new DynamicObjectCollection(rows.getRowType());
        plain.addAll(rows.remaining());
        return plain;
    }
}
