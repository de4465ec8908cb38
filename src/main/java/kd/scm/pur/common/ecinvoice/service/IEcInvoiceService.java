package kd.scm.pur.common.ecinvoice.service;

import java.util.Set;

/**
 * The invoice service of an e-commerce platform: applies the successful invoice results of its
 * child orders.
 */
public interface IEcInvoiceService {

    /** Marks the e-commerce orders with these child order ids, and their purchase invoices, as invoiced. */
    void updatePurInvoiceAndEcOrder(Set<String> ecChildOrderIds);
}
