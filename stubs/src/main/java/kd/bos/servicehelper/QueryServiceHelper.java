package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's query service: flat rows of the stored bills. Fields are "path" or
 * "path alias", comma-separated; selecting entry fields gives one row per entry row with the header
 * fields repeated (see QueryEngine for how paths and filters are read).
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return QueryEngine.query(entity, fields, filters, false);
    }

    /** The first row, or null when there is none. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Rows in id order: callers give orderBy null or "id". */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        // The algoKey and orderBy arguments are ignored here, and rows always come in id order,
        // whereas the platform sorts by the orderBy it is given.
        DynamicObjectCollection rows = QueryEngine.query(entity, fields, filters, true);
        return new ListDataSet(rows.getDynamicObjectType(), rows);
    }
}
