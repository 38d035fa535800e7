// Stand-in of the foundation library's pay-bill write-back base. The pay-bill application calls
// writeBack when a pay bill pushed from a business bill is saved, submitted, deleted, charged
// back or sent back (renote); save and submit first run the validate hooks, which refuse a pay
// bill in another currency or above what is left to pay. The business bill is saved afterwards.
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.service.inst.helper.BizBill2PayBillWriteBackHelper;

public abstract class AbstractPayBillWriteBackService {

    public void writeBack(PayBillWriteBackParam param) {
        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        DynamicObject sourceBill = getSourceBill(payBillInfo);
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("源单%s不存在。", "AbstractPayBillWriteBackService_0",
                "tmc-fbp-business", payBillInfo.getSourceBillId()));
        }
        switch (param.getOperateKey()) {
            case "save":
                doSaveValidateExecute(param, sourceBill);
                doSaveExecute(param, sourceBill);
                break;
            case "submit":
                doSubmitValidateExecute(param, sourceBill);
                doSubmitExecute(param, sourceBill);
                break;
            case "delete":
                doDeleteExecute(param, sourceBill);
                break;
            case "chargeback":
                doChargebackExecute(param, sourceBill);
                break;
            case "renote":
                doRenoteExecute(param, sourceBill);
                break;
            default:
                return;
        }
        SaveServiceHelper.save(new DynamicObject[]{sourceBill});
    }

    protected abstract void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        validatePayBill(param, sourceBill);
    }

    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        validatePayBill(param, sourceBill);
    }

    protected abstract DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo);

    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillPayAmount(DynamicObject sourceBill);

    private void validatePayBill(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        Long currencyId = payBillInfo.getCurrencyId();
        if (currencyId != null && currencyId != 0L && !currencyId.equals(getSourceBillCurrencyId(sourceBill))) {
            throw new KDBizException(ResManager.loadKDString("付款单币种与源单币种不一致。", "AbstractPayBillWriteBackService_1",
                "tmc-fbp-business"));
        }
        BigDecimal locked = BizBill2PayBillWriteBackHelper.getLockAmt(param, sourceBill);
        if (locked.compareTo(getSourceBillPayAmount(sourceBill)) > 0) {
            throw new KDBizException(ResManager.loadKDString("付款金额合计%1$s超过源单可付金额%2$s。",
                "AbstractPayBillWriteBackService_2", "tmc-fbp-business", locked, getSourceBillPayAmount(sourceBill)));
        }
    }
}
