package kd.scm.common.enums;

/**
 * Stand-in for the e-commerce invoice states written to an e-commerce order's invoicestate; a
 * failed invoice is "2", the code the platforms report for a failure.
 */
public enum PurEcInvoiceEnum {
    INVOICEFAILED("2");

    private final String val;

    PurEcInvoiceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
