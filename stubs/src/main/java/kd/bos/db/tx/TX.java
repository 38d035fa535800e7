// Stand-in of the platform's transactions over the stand-in's store.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    /** A new transaction: its changes are undone when it is marked for rollback. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
