package kd.scm.pur.common;

/**
 * Purchase invoice utilities. Its class name keys the invoice data set queries.
 */
public class PurInvoiceUtil {
}
