/*
 * Runs a per-bill check from PushPayBillVerifyHelper.verifySuretyBill and records any message it
 * returns as an error on that bill. getSelector adds bizstatus, billstatus, eassrcid and
 * isfinaccountfrozen to the base field list so that the helper has those values loaded.
 */
package kd.tmc.fbd.business.validate.surety;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbd.common.helper.PushPayBillVerifyHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyBillPush2PayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("bizstatus");
        sic.add("billstatus");
        sic.add("eassrcid");
        sic.add("isfinaccountfrozen");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            String errMsg = PushPayBillVerifyHelper.verifySuretyBill(bill);
            // Only a non-empty message fails the bill. Each bill is checked on its own.
            if (EmptyUtil.isNoEmpty(errMsg)) {
                this.addErrorMessage(dataEntity, errMsg);
            }

        }
    }

}
