// Stand-in of the platform's bill tracker: the stored bills pushed from the given ones, by entity.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import host.Push;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("srcentity", "=", srcEntity).and("srcid", "in", srcIds);
        for (DynamicObject link : QueryServiceHelper.query(Push.LINK, "tgtentity,tgtid", filter.toArray())) {
            if (Store.contains(link.getString("tgtentity"), link.getLong("tgtid"))) {
                targets.computeIfAbsent(link.getString("tgtentity"), k -> new HashSet<>()).add(link.getLong("tgtid"));
            }
        }
        return targets;
    }
}
