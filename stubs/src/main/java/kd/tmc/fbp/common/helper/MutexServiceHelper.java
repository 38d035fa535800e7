// Stand-in of the foundation library's mutex service: local locks of this process, one per
// (entity, operation, id).
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexServiceHelper {

    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /** Takes the lock of each id; the map tells, by id, whether it was taken. */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String operation) {
        Map<String, Boolean> taken = new LinkedHashMap<>();
        for (String id : ids) {
            taken.put(id, LOCKS.add(entity + "/" + operation + "/" + id));
        }
        return taken;
    }

    public static void batchRelease(List<String> ids, String entity, String operation) {
        for (String id : ids) {
            LOCKS.remove(entity + "/" + operation + "/" + id);
        }
    }
}
