// Stand-in of the foundation library's push helper over the host's push and its links.
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.Map;

import host.Push;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class TmcBotpHelper {

    /** New, unsaved target bills pushed from the (stored) source bill. */
    public static DynamicObject[] push(DynamicObject source, String targetEntity) {
        return Push.push(source.getDataEntityType().getName(), new Object[]{source.getPkValue()}, targetEntity,
            OperateOption.create(), false);
    }

    /** The first bill of the target entity pushed from the source bill, or null. */
    public static DynamicObject getTargetBill(String srcEntity, long srcId, String targetEntity) {
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{srcId});
        for (Long id : targets.getOrDefault(targetEntity, new HashSet<>())) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, targetEntity);
            if (bill != null) {
                return bill;
            }
        }
        return null;
    }
}
