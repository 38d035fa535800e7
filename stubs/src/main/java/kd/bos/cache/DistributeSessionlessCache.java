// Stand-in of the platform's distributed cache: one in-memory map of this process, each key
// kept until its timeout passes.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public boolean contains(String key) {
        Object[] value = values.get(key);
        if (value != null && (Long) value[1] <= System.currentTimeMillis()) {
            values.remove(key, value);
            return false;
        }
        return value != null;
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
