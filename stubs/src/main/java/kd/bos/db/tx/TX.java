// Stand-in of the platform's transactions: a new transaction on the database stand-in.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
