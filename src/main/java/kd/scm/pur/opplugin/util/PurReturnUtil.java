/*
 * Sums return quantities per purchase order entry and applies them to pur_order in one pass.
 * writeBackPoSumReturnQty and PurReceiptReturnUtil differ only in the pair of order fields. Both
 * go through writeBackPoSum, which gathers the totals, loads only the orders holding those
 * entries, adjusts the fields and saves.
 */
package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the quantities of stock-in returns (pur_return) back to the purchase order entries they
 * point to: the order's stock-in returned quantity (suminstockretqty) and base quantity
 * (suminstockretbaseqty).
 */
public class PurReturnUtil {

    /**
     * Adds (isAdd true) or subtracts (isAdd false) each return entry's qty and baseqty on the
     * pur_order entry with the same poentryid.
     */
    public static void writeBackPoSumReturnQty(DynamicObject[] returns, Boolean isAdd) {
        writeBackPoSum(returns, isAdd, "suminstockretqty", "suminstockretbaseqty");
    }

    /**
     * Sums the qty and baseqty of the return entries per poentryid and adds or subtracts them on
     * the matching pur_order entries (materialentry.poentryid), then saves the orders.
     */
    static void writeBackPoSum(DynamicObject[] returns, Boolean isAdd, String qtyField, String baseQtyField) {
        // Both maps always have the same keys, since every poentryid that enters qtyMap enters
        // baseQtyMap in the same step.
        Map<String, BigDecimal> qtyMap = new HashMap<>(16);
        Map<String, BigDecimal> baseQtyMap = new HashMap<>(16);
        for (DynamicObject bill : returns) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                String poEntryId = entry.getString("poentryid");
                // Return lines that point to no order entry have nothing to write back.
                if (poEntryId.isEmpty() || "0".equals(poEntryId)) {
                    continue;
                }
                // merge adds up lines of the same order entry; for example, two return lines with
                // qty 2 and 3 for entry 9 give 5, applied once.
                qtyMap.merge(poEntryId, entry.getBigDecimal("qty"), BigDecimal::add);
                baseQtyMap.merge(poEntryId, entry.getBigDecimal("baseqty"), BigDecimal::add);
            }
        }
        // When no return line points to an order, nothing is loaded or saved.
        if (qtyMap.isEmpty()) {
            return;
        }
        Set<String> poEntryIds = new HashSet<>(qtyMap.keySet());
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
                "id,materialentry.poentryid,materialentry." + qtyField + ",materialentry." + baseQtyField,
                new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryIds)});
        for (DynamicObject order : orders) {
            DynamicObjectCollection entries = order.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entries) {
                String poEntryId = entry.getString("poentryid");
                BigDecimal qty = qtyMap.get(poEntryId);
                // Loaded orders can have other rows, and those are left unchanged.
                if (qty == null) {
                    continue;
                }
                BigDecimal baseQty = baseQtyMap.get(poEntryId);
                // A null isAdd does not equal TRUE, so it subtracts.
                if (Boolean.TRUE.equals(isAdd)) {
                    // For example, a stored 4 and a total of 5 give 9 when adding and -1 when
                    // subtracting.
                    entry.set(qtyField, entry.getBigDecimal(qtyField).add(qty));
                    entry.set(baseQtyField, entry.getBigDecimal(baseQtyField).add(baseQty));
                } else {
                    entry.set(qtyField, entry.getBigDecimal(qtyField).subtract(qty));
                    entry.set(baseQtyField, entry.getBigDecimal(baseQtyField).subtract(baseQty));
                }
            }
        }
        if (orders.length > 0) {
            SaveServiceHelper.save(orders);
        }
    }
}
