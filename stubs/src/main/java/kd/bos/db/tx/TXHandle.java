// Stand-in of the platform's transaction handle: the database stand-in's statements from its
// start to its close are committed together, or rolled back when markRollback was called.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
        DB.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DB.end(!rollback);
    }
}
