/*
 * Writes payment-bill events back onto a surety release bill (fbd_suretyreleasebill). Unlike the
 * surety and append services, the link is kept in a field named paybillid, and the amount reported
 * to the base class is totalamount. Save and submit run verifySuretyReleaseBill before the
 * inherited validation and set paybillid to the payment bill. Delete, chargeback and renote clear
 * paybillid. Every execute hook then has BizBill2PayBillWriteBackHelper recompute the locked
 * amount.
 */
package kd.tmc.fbd.mservice.paybill;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbd.common.helper.PushPayBillVerifyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.inst.helper.BizBill2PayBillWriteBackHelper;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

/**
 * 保证金释放单下推付款单回写服务规则类
 *
 */
public class SuretyRelease2PayBillWriteBackService extends AbstractPayBillWriteBackService {

    /**
     * The loaded fields include suretybill.settleaccount and suretybill.isfinaccountfrozen, read
     * through the linked surety bill, plus both amount and totalamount.
     */
    private static final String SURETY_RELEASE_PROP = "id,billno,billstatus,currency,paybillid,releasesource," +
        "suretybill.settleaccount,suretybill.isfinaccountfrozen,lockpayamt,amount,totalamount,paybillid";

    @Override
    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // The link is written to paybillid, the field this bill uses, before the lock amount is
        // recomputed.
        updateBizBillPayBillId(param, sourceBill);
        BizBill2PayBillWriteBackHelper.updateBizBillLockAmt(param, sourceBill);
    }

    @Override
    protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        updateBizBillPayBillId(param, sourceBill);
        BizBill2PayBillWriteBackHelper.updateBizBillLockAmt(param, sourceBill);
    }

    @Override
    protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // Delete, chargeback and renote share this pair of steps: clear paybillid, then recompute
        // the lock amount.
        clearPayBillId(sourceBill);
        BizBill2PayBillWriteBackHelper.updateBizBillLockAmt(param, sourceBill);
    }

    @Override
    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        clearPayBillId(sourceBill);
        BizBill2PayBillWriteBackHelper.updateBizBillLockAmt(param, sourceBill);
    }

    @Override
    protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        clearPayBillId(sourceBill);
        BizBill2PayBillWriteBackHelper.updateBizBillLockAmt(param, sourceBill);
    }

    @Override
    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // The release check comes first, so its message is the one raised when both it and the
        // inherited checks would fail.
        addForwardValid(sourceBill);
        super.doSaveValidateExecute(param, sourceBill);
    }

    @Override
    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        addForwardValid(sourceBill);
        super.doSubmitValidateExecute(param, sourceBill);
    }

    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        return TmcDataServiceHelper.loadSingle(
                "fbd_suretyreleasebill",
                SURETY_RELEASE_PROP,
                new QFilter[]{new QFilter("id", "=", payBillInfo.getSourceBillId())});
    }

    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // Only a null bill falls back to 0L; the currency reference is read directly and its id
        // returned.
        return Optional.ofNullable(sourceBill).map(r -> r.getDynamicObject("currency").getLong("id")).orElse(0L);
    }

    @Override
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        // totalamount, not amount, is the value returned; a null total becomes BigDecimal.ZERO,
        // and the bill must be non-null.
        return Optional.ofNullable(sourceBill.getBigDecimal("totalamount")).orElse(BigDecimal.ZERO);
    }

    /**
     * 校验是否可推付款单
     * @param sourceBill 源单
     */
    private void addForwardValid(DynamicObject sourceBill) {
        // An empty message means the release bill may be pushed; any other text is raised as a
        // KDBizException.
        String msg = PushPayBillVerifyHelper.verifySuretyReleaseBill(sourceBill);
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }


    /**
     * 将保证金释放单对应上的付款单id修改为当前业务
     * @param param 回写参数
     * @param sourceBill 源单
     */
    private static void updateBizBillPayBillId(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        DynamicObject payBill = TmcDataServiceHelper.newDynamicObject("cas_paybill");
        payBill.set("id", payBillInfo.getPayBillId());
        // A bare cas_paybill object holding only the payment bill id is stored in paybillid.
        sourceBill.set("paybillid", payBill);
    }

    /**
     * 清空保证金释放单对应的付款单id
     * @param sourceBill 源单
     */
    private static void clearPayBillId(DynamicObject sourceBill) {
        // Nulling paybillid removes the release bill's link to the payment bill.
        sourceBill.set("paybillid",null);
    }


}
