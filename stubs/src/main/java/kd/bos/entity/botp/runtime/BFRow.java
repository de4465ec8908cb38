package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the platform's tracker row: one link from a source row (getSId) to a target row
 * (getId). Either may be null.
 */
public class BFRow {
    private final BFRowId sId;
    private final BFRowId id;

    public BFRow(BFRowId sId, BFRowId id) {
        this.sId = sId;
        this.id = id;
    }

    public BFRowId getSId() {
        return sId;
    }

    public BFRowId getId() {
        return id;
    }

    @Override
    public String toString() {
        return sId + "->" + id;
    }
}
