// Stand-in of the foundation library's cache helper: one in-memory cache of this process.
package kd.tmc.fbp.common.helper;

import kd.bos.cache.DistributeSessionlessCache;

public class TmcCacheHelper {

    private static final DistributeSessionlessCache CACHE = new DistributeSessionlessCache();

    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        return CACHE;
    }
}
