package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the platform's conversion report of one source bill: its id and why it failed ("" when
 * it did not fail).
 */
public class SourceBillReport {
    private final Object billId;
    private final String failMessage;

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getFailMessage() {
        return failMessage;
    }

    @Override
    public String toString() {
        return billId + ": " + failMessage;
    }
}
