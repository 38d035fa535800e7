package kd.tmc.fbd.common.helper;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BusinessHelper {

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
        String billNos = QueryServiceHelper.query(targetEntity, "billno", new QFilter("id", "in", targetIds).toArray())
                .stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","));
        return ResManager.loadKDString("存在下游单据%s，不允许反审核。", "BusinessHelper_0", "tmc-fbd-common", billNos);
    }
}
