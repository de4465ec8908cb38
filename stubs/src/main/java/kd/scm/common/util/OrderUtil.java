package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * Stand-in for the scm order helper: the confirm status of collaborative orders.
 */
public class OrderUtil {

    /**
     * Gives each material entry row the confirm status (cfmstatus) of its order; the orders are
     * saved here only when save is true (the caller saves them itself otherwise).
     */
    public static void updateOrderCfmStatus(DynamicObject[] orders, boolean save) {
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
                entry.set("cfmstatus", order.getString("cfmstatus"));
            }
        }
        if (save) {
            SRMStoreDataTraceHelper.saveStoreData(orders);
        }
    }
}
