package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data service: copies of whole stored bills (all fields and
 * entries, whatever the field list names), so nothing changes until they are saved.
 */
public class BusinessDataServiceHelper {

    /** Copies of the bills that have a row passing the filters, in store order. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject bill : QueryEngine.bills(entity, filters)) {
            copies.add(bill.copy());
        }
        return copies.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        // The orderBy text is ignored here, so bills come back in store order, unlike the
        // platform, which sorts them by it.
        return load(entity, fields, filters);
    }

    /** Copies of the bills with these ids, in the order of the ids; ids not stored are skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> copies = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.get().find(type.getName(), pk);
            if (bill != null) {
                copies.add(bill.copy());
            }
        }
        return copies.toArray(new DynamicObject[0]);
    }

    /** A copy of the bill with this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject bill = Store.get().find(entity, pk);
        return bill == null ? null : bill.copy();
    }

    /** References come whole from the data file, so there is nothing more to fill in. */
    public static void loadRefence(Object[] objects, IDataEntityType type) {
    }

    /** A new empty bill of the entity, with the store's type. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().type(entity));
    }
}
