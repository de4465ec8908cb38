package kd.bos.db.tx;

/**
 * Stand-in for the platform's transaction entry: the in-memory store has no transactions, so both
 * forms give a handle that does nothing.
 */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
