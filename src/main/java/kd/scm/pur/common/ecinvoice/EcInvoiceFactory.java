/*
 * Returns a new GenericEcInvoiceService for the given source on every call; the source is not
 * checked or cached here.
 */
package kd.scm.pur.common.ecinvoice;

import kd.scm.pur.common.ecinvoice.service.IEcInvoiceService;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;

/**
 * Picks the e-commerce invoice service of a platform.
 */
public class EcInvoiceFactory {

    /** The invoice service of the platform; every platform uses the generic service here. */
    public static IEcInvoiceService getEcInvoiceServiceBySource(String source) {
        return new GenericEcInvoiceService(source);
    }
}
