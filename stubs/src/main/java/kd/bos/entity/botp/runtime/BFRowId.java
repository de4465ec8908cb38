package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the platform's tracker row id: a bill id and an entry row id.
 */
public class BFRowId {
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public String toString() {
        return billId + "/" + entryId;
    }
}
