/*
 * Gives order creation the pur_extproperty mapping of scene createorder by delegating to
 * PurBatchStockHelper.loadExtProperties. It therefore has the same row order and the same handling
 * of duplicate rows as the batch stock map.
 */
package kd.scm.pur.business;

import java.util.Map;

/**
 * Extension properties that order creation carries onto purchase order entries, configured in
 * pur_extproperty rows with scene "createorder" (see PurBatchStockHelper).
 */
public class PurOrderBillHelper {

    /** The configured extension properties: the bill's field to the target property, in row order. */
    public static Map<String, String> assembleCreateOrderExtEntryPro() {
        return PurBatchStockHelper.loadExtProperties("createorder");
    }
}
