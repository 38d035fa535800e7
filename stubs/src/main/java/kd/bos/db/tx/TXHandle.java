// Stand-in of the platform's transaction handle: it keeps the store as it was when it began and
// puts it back on close when it was marked for rollback.
package kd.bos.db.tx;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
