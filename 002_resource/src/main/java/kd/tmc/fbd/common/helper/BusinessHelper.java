package kd.tmc.fbd.common.helper;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 业务单据与下游收付款单的处理
 */
public class BusinessHelper {

    /**
     * 删除单据下推生成的付款单和收款单（结算失败时回滚）
     */
    public static void delPushRecPayBill(DynamicObject bill) {
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(
            bill.getDataEntityType().getName(), new Long[]{bill.getLong("id")});
        for (String entity : new String[]{"cas_paybill", "cas_recbill"}) {
            HashSet<Long> ids = targets.get(entity);
            if (ids != null && !ids.isEmpty()) {
                DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
            }
        }
    }
}
