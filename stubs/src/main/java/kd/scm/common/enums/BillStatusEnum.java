package kd.scm.common.enums;

/**
 * Stand-in for the scm bill status codes: the audited status is "C", the value audit gives
 * billstatus.
 */
public enum BillStatusEnum {
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
