/*
 * Refuses to unaudit a bill that already has downstream bills. For each bill it asks the
 * bill-tracking service for targets of this entity type and id, and adds an error when any come
 * back.
 */
package kd.tmc.fbd.business.validate.suretyappend;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 保证金追加单 反审核验证器
 */
public class SuretyAppendUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("suretybill");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendDataEntity) throws KDBizException {

        for (ExtendedDataEntity extendedData : extendDataEntity) {
            DynamicObject suretyAppendBill = extendedData.getDataEntity();
            // The entity type name is read from the bill itself, so the lookup follows whatever
            // form the validator runs on; one bill id is passed per call.
            Map<String, HashSet<Long>> targetBills =
                    BFTrackerServiceHelper.findTargetBills(suretyAppendBill.getDataEntityType().getName(), new Long[]{suretyAppendBill.getLong("id")});
            // A null or empty map means no downstream bill, and any entry blocks the unaudit.
            if (null != targetBills && targetBills.size() > 0) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("存在下游单据不能反审核。", "SuretyAppendUnAuditValidator_0", "tmc-fbd-business"));
            }
        }

    }

}
