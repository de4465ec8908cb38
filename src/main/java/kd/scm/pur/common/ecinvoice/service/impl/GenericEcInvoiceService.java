/*
 * Marks e-commerce child orders as invoiced and carries that state to the purchase invoice lines
 * of the same purchases. updatePurInvoiceAndEcOrder first loads and saves the platform's orders.
 * It then passes their ids through queryMalOrder and queryPurOrder to collect purchase order entry
 * ids, and finally sets invoicestate on the pur_invoice lines with those ids. The source given at
 * construction decides both the order entity and the key field that matches the child order ids.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.common.ecinvoice.service.IEcInvoiceService;

/**
 * The invoice service shared by the e-commerce platforms. E-commerce orders (the platform's order
 * entity) lead to mall orders (mal_order.ecorder), mall orders to purchase orders
 * (pur_order.malorder) and their entries (materialentry.poentryid), and those to the purchase
 * invoice lines (pur_invoice.entryentity1.poentryid1).
 */
public class GenericEcInvoiceService implements IEcInvoiceService {
    /** The invoice state of an invoiced order; a failed one is PurEcInvoiceEnum.INVOICEFAILED. */
    private static final String INVOICE_SUCCESS = "1";
    /**
     * A platform value as compared with EcPlatformEnum; the no-argument constructor passes null.
     */
    private final String source;

    public GenericEcInvoiceService() {
        this(null);
    }

    public GenericEcInvoiceService(String source) {
        this.source = source;
    }

    /** The mall orders (id, billno, ecorder) of these e-commerce orders. */
    public DynamicObjectCollection queryMalOrder(List<Long> ecOrderIds) {
        return QueryServiceHelper.query("mal_order", "id,billno,ecorder",
                new QFilter[]{new QFilter("ecorder", "in", ecOrderIds)});
    }

    /** One row per purchase order entry of these mall orders: id, billno, materialentry.poentryid. */
    public DynamicObjectCollection queryPurOrder(DynamicObjectCollection malOrderCol) {
        // Only the id is taken from each mall order row; billno and ecorder are not used here.
        List<Long> malOrderIds = new ArrayList<>(malOrderCol.size());
        for (DynamicObject malOrder : malOrderCol) {
            malOrderIds.add(malOrder.getLong("id"));
        }
        return QueryServiceHelper.query("pur_order", "id,billno,materialentry.poentryid",
                new QFilter[]{new QFilter("malorder", "in", malOrderIds)});
    }

    /**
     * Sets invoicestate to invoiced on the platform's e-commerce orders with these child order ids
     * (number on JD platforms, orderid elsewhere) and on the purchase invoice lines reached through
     * their mall and purchase orders, then saves both.
     */
    @Override
    public void updatePurInvoiceAndEcOrder(Set<String> ecChildOrderIds) {
        String ecOrderEntity = MalNewOrderUtils.getPlatformId(source);
        // Stops before any load when the platform has no order entity or there is no id to match.
        if (ecOrderEntity == null || ecChildOrderIds == null || ecChildOrderIds.isEmpty()) {
            return;
        }
        boolean jd = EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source);
        DynamicObject[] ecOrders = BusinessDataServiceHelper.load(ecOrderEntity, "id,invoicestate",
                new QFilter[]{new QFilter(jd ? "number" : "orderid", "in", ecChildOrderIds)});
        if (ecOrders.length == 0) {
            return;
        }
        List<Long> ecOrderIds = new ArrayList<>(ecOrders.length);
        for (DynamicObject ecOrder : ecOrders) {
            ecOrder.set("invoicestate", INVOICE_SUCCESS);
            ecOrderIds.add(ecOrder.getLong("id"));
        }
        // The e-commerce orders are saved before the invoice lookup, so they stay invoiced even
        // when no purchase invoice line is found.
        SaveServiceHelper.save(ecOrders);

        Set<String> poEntryIds = new HashSet<>(16);
        // There is one row per purchase order entry, and the set drops repeated ids.
        for (DynamicObject row : queryPurOrder(queryMalOrder(ecOrderIds))) {
            poEntryIds.add(row.getString("materialentry.poentryid"));
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice", "id,entryentity1.poentryid1,entryentity1.invoicestate",
                new QFilter[]{new QFilter("entryentity1.poentryid1", "in", poEntryIds)});
        for (DynamicObject invoice : invoices) {
            for (DynamicObject entry : invoice.getDynamicObjectCollection("entryentity1")) {
                // A loaded invoice can also hold lines of other orders; only lines whose
                // poentryid1 is in the set are changed.
                if (poEntryIds.contains(entry.getString("poentryid1"))) {
                    entry.set("invoicestate", INVOICE_SUCCESS);
                }
            }
        }
        // When no invoice holds these entries, save is not called.
        if (invoices.length > 0) {
            SaveServiceHelper.save(invoices);
        }
    }
}
