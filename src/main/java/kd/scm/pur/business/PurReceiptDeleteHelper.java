/*
 * Both public methods go through cleanAutoRecBillNo. It loads the bills of one entity whose
 * materialentry rows carry any of the given numbers, blanks autorecbillno on exactly those rows
 * and saves the bills. Acceptance numbers are cleared in two entities and receipt numbers in one.
 */
package kd.scm.pur.business;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Clears the numbers of automatically generated receipt and acceptance bills (autorecbillno) from
 * the entries that hold them, once those bills are deleted.
 */
public class PurReceiptDeleteHelper {

    /** Clears autorecbillno on the sale-out entries (pur_saloutstock) holding these receipt numbers. */
    public static void cleanAutoReceiveBillNo(Set<String> billnos) {
        cleanAutoRecBillNo("pur_saloutstock", billnos);
    }

    /**
     * Clears autorecbillno on the sale-out entries holding these acceptance numbers, and on the
     * acceptance application entries (pur_accept_apply), where acceptance numbers are written too.
     */
    public static void cleanAutoAcceptBillNo(Set<String> billnos) {
        cleanAutoRecBillNo("pur_saloutstock", billnos);
        cleanAutoRecBillNo("pur_accept_apply", billnos);
    }

    private static void cleanAutoRecBillNo(String entity, Set<String> billnos) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,materialentry.autorecbillno",
                new QFilter[]{new QFilter("materialentry.autorecbillno", "in", billnos)});
        // When no bill matches, the method returns without calling save.
        if (bills == null || bills.length == 0) {
            return;
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                // The filter selects whole bills, so every row of a matched bill is checked again
                // here; rows holding numbers outside the set keep them.
                if (billnos.contains(entry.getString("autorecbillno"))) {
                    entry.set("autorecbillno", "");
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}
