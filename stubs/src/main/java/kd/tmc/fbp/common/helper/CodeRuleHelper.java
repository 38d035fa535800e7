// Stand-in of the foundation library's code-rule helper: each entity's bills are numbered from a
// counter, by org.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {

    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    /** The next number of the entity's code rule for the org (every entity has one here). */
    public static synchronized String generateNumber(String entity, DynamicObject bill, String orgId,
                                                     String defaultValue) {
        int next = COUNTERS.merge(entity + "/" + orgId, 1, Integer::sum);
        return String.format("%s-%s-%04d", entity.toUpperCase(), orgId, next);
    }
}
