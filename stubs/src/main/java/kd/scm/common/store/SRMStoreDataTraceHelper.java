package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the scm store-data helper: saves bills under their own entity and returns the saved
 * bills; a failing save throws.
 */
public class SRMStoreDataTraceHelper {

    public static Object[] saveStoreData(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return new Object[0];
        }
        return SaveServiceHelper.save(bills);
    }
}
