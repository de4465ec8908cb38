/*
 * Reuses PurReturnUtil.writeBackPoSum with the receipt-return quantity fields, after turning the
 * list into an array. Summing, matching and saving work the same way as for stock-in returns.
 */
package kd.scm.pur.opplugin.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Writes the quantities of receipt returns (pur_receipt_return) back to the purchase order entries
 * they point to: the order's returned quantity (sumrecretqty) and returned base quantity
 * (sumrecretbaseqty).
 */
public class PurReceiptReturnUtil {

    /**
     * Adds (isAdd true) or subtracts (isAdd false) each return entry's qty and baseqty on the
     * pur_order entry with the same poentryid.
     */
    public static void writeBackPoSumRecRetQty(List<DynamicObject> receiptReturns, Boolean isAdd) {
        PurReturnUtil.writeBackPoSum(receiptReturns.toArray(new DynamicObject[0]), isAdd, "sumrecretqty", "sumrecretbaseqty");
    }
}
