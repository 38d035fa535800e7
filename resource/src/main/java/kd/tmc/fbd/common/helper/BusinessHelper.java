/*
 * Finds a bill's downstream bills through the BOTP tracking links. One method deletes the pay and
 * receipt bills the bill produced; the other refuses unaudit while any target bill of an entity
 * exists. Both ask BFTrackerServiceHelper for target ids keyed by entity name, then act on one
 * entity at a time.
 */
package kd.tmc.fbd.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务单据与下游收付款单的处理
 */
public class BusinessHelper {

    /**
     * 删除单据下推生成的付款单和收款单（结算失败时回滚）
     */
    public static void delPushRecPayBill(DynamicObject bill) {
        // The tracker returns a map from target entity name to the set of target ids for this
        // single source bill.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(
            bill.getDataEntityType().getName(), new Long[]{bill.getLong("id")});
        for (String entity : new String[]{"cas_paybill", "cas_recbill"}) {
            HashSet<Long> ids = targets.get(entity);
            // An entity with no targets is absent from the map or has an empty set, so no delete
            // is issued for it.
            if (ids != null && !ids.isEmpty()) {
                DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
            }
        }
    }

    /**
     * 校验源单是否存在某实体的下游单据
     * @return 存在时返回提示信息（含下游单据编号），否则返回空串
     */
    public static String checkTargetBill(String srcEntityName, long srcBillId, String targetEntity) {
        Set<Long> targetIds = BFTrackerServiceHelper.findTargetBills(srcEntityName, new Long[]{srcBillId})
                .getOrDefault(targetEntity, new HashSet<>());
        if (EmptyUtil.isEmpty(targetIds)) {
            return "";
        }
        // Matching bill numbers are joined with commas, for example PAY001,PAY002, and placed into
        // the message.
        String billNos = QueryServiceHelper.query(targetEntity, "billno", new QFilter("id", "in", targetIds).toArray())
                .stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","));
        return ResManager.loadKDString("存在下游单据%s，不允许反审核。", "BusinessHelper_0", "tmc-fbd-common", billNos);
    }
}
