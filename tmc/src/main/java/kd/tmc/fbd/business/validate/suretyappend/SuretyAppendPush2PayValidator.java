/*
 * Checks each bill before it is pushed down to a payment bill by calling a shared helper, and
 * records the helper's message against the bill whenever one comes back.
 */
package kd.tmc.fbd.business.validate.suretyappend;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbd.common.helper.PushPayBillVerifyHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金追加单 下推付款单校验类
 */
public class SuretyAppendPush2PayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the status, deposit-bill and frozen-account fields, including the frozen flag
        // reached through the linked deposit bill, to the parent's field list for the bills passed
        // to validate.
        List<String> sic = super.getSelector();
        sic.add("bizstatus");
        sic.add("billstatus");
        sic.add("suretybill");
        sic.add("isfinaccountfrozen");
        sic.add("suretybill.isfinaccountfrozen");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            String errMsg = PushPayBillVerifyHelper.verifySuretyAppendBill(bill);
            // An empty result means the bill passed, and any text is used as the error message
            // unchanged.
            if(EmptyUtil.isNoEmpty(errMsg)){
                this.addErrorMessage(dataEntity, errMsg);
            }
        }

    }

}
