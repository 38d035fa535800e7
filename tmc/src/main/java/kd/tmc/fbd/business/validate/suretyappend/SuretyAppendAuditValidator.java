/*
 * Checks surety append bills at audit time. getSelector adds the linked deposit bill and the
 * append interest date to the fields the framework loads, and validate then reads them per bill.
 * It compares the append interest date with the deposit bill's last interest date and records an
 * error against each bill that fails.
 */
package kd.tmc.fbd.business.validate.suretyappend;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金追加单 审核校验类
 */
public class SuretyAppendAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The fields are added to the parent's list, so the base validator's fields stay loaded
        // alongside these.
        List<String> selector = super.getSelector();
        selector.add("suretybill");
        selector.add("appendintdate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendDataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedData : extendDataEntity) {
            DynamicObject appendBill = extendedData.getDataEntity();
            Date appendIntDate = appendBill.getDate("appendintdate");
            Date endInstDate = appendBill.getDynamicObject("suretybill").getDate("endinstdate");
            // The check runs only when the linked deposit bill has a last interest date. Only an
            // append interest date strictly before it fails, so equal dates pass.
            if(EmptyUtil.isNoEmpty(endInstDate) &&  appendIntDate.before(endInstDate)){
                // The message names the failing bill by its billno, so each error can be traced to
                // one bill in a batch.
                this.addErrorMessage(extendedData, ResManager.loadKDString("单据：%s 追加计息日必须大于存入单的上次计息日。", "SuretyAppendAuditValidator_0", "tmc-fbd-business", appendBill.getString("billno")));
                continue;
            }
        }

    }

}
