package kd.bos.db.tx;

/**
 * Stand-in for the platform's transaction handle: the in-memory store has no transactions, so the
 * handle does nothing.
 */
public class TXHandle implements AutoCloseable {

    /**
     * Writes made before this are kept, where the platform would roll them back.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
