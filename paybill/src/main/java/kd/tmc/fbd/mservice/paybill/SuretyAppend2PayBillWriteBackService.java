/*
 * Writes payment-bill events back onto a surety append bill (fbd_surety_append) loaded by the
 * payment bill's source id. Save and submit validation first applies the append-bill push check
 * and then the inherited checks; a failure throws a KDBizException. Save and submit link the
 * bill's paybill field to the payment bill, while delete, chargeback and renote clear it. Each
 * execute hook then passes the bill to updateBizBillLockAmt. The amount supplied to the base class
 * is appendamount, and the currency comes from the bill's currency reference.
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

public class SuretyAppend2PayBillWriteBackService extends AbstractPayBillWriteBackService {

    /**
     * suretybill.isfinaccountfrozen is read through the linked surety bill, next to the append
     * bill's own fields; loadSingle fetches only the properties listed here.
     */
    private static final String SURETY_APPEND_PROP = "id,billno,billstatus,currency,paybill,suretybill.isfinaccountfrozen,lockpayamt,appendamount";

    /**
     * 保存回写业务单据
     *
     * @param param      回写参数
     * @param sourceBill 回写的业务单据
     */
    @Override
    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // The order is the same for save and submit: point paybill at the payment bill first, then
        // recompute the locked amount.
        updateBizBillPayBillId(param, sourceBill);
        BizBill2PayBillWriteBackHelper.updateBizBillLockAmt(param, sourceBill);
    }

    /**
     * 提交回写业务单据
     *
     * @param param      回写参数
     * @param sourceBill 回写的业务单据
     */
    @Override
    protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        updateBizBillPayBillId(param, sourceBill);
        BizBill2PayBillWriteBackHelper.updateBizBillLockAmt(param, sourceBill);
    }

    /**
     * 删除回写业务单据
     *
     * @param param      回写参数
     * @param sourceBill 回写的业务单据
     */
    @Override
    protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // Clearing the link before the lock amount is recomputed matches the order of the other
        // undo hooks.
        clearPayBillId(sourceBill);
        BizBill2PayBillWriteBackHelper.updateBizBillLockAmt(param, sourceBill);
    }

    /**
     * 撤销回写业务单据
     *
     * @param param      回写参数
     * @param sourceBill 回写的业务单据
     */
    @Override
    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        clearPayBillId(sourceBill);
        BizBill2PayBillWriteBackHelper.updateBizBillLockAmt(param, sourceBill);
    }

    /**
     * 驳回回写业务单据
     *
     * @param param      回写参数
     * @param sourceBill 回写的业务单据
     */
    @Override
    protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        clearPayBillId(sourceBill);
        BizBill2PayBillWriteBackHelper.updateBizBillLockAmt(param, sourceBill);
    }

    /**
     * 保存校验
     *
     * @param param      回写参数
     * @param sourceBill 回写的业务单据
     */
    @Override
    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // The append check throws before super runs, so the inherited save validation only sees
        // bills that passed it.
        addForwardValid(sourceBill);
        super.doSaveValidateExecute(param, sourceBill);
    }

    /**
     * 提交校验
     *
     * @param param      回写参数
     * @param sourceBill 回写的业务单据
     */
    @Override
    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        addForwardValid(sourceBill);
        super.doSubmitValidateExecute(param, sourceBill);
    }

    /**
     * 获取回写的业务单据
     *
     * @param payBillInfo 回写参数
     */
    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        // Returns the single append bill whose id equals the payment bill's source bill id.
        return TmcDataServiceHelper.loadSingle(
            "fbd_surety_append",
            SURETY_APPEND_PROP,
            new QFilter[]{new QFilter("id", "=", payBillInfo.getSourceBillId())});
    }

    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // Null-safe at both steps: a null bill or a null currency yields 0L, and otherwise the
        // currency's id is returned.
        return Optional.ofNullable(sourceBill).map(r -> r.getDynamicObject("currency")).map(r -> r.getLong("id")).orElse(0L);
    }

    @Override
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        // The bill itself must be non-null; a null appendamount is reported as zero.
        return Optional.ofNullable(sourceBill.getBigDecimal("appendamount")).orElse(BigDecimal.ZERO);
    }

    /**
     * 校验是否可推付款单
     *
     * @param sourceBill 源单
     */
    private void addForwardValid(DynamicObject sourceBill) {
        // verifySuretyAppendBill returns an empty text when pushing is allowed; any non-empty text
        // becomes the exception message.
        String msg = PushPayBillVerifyHelper.verifySuretyAppendBill(sourceBill);
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }

    /**
     * 将保证金追加单对应上的付款单id修改为当前业务
     *
     * @param param      回写参数
     * @param sourceBill 源单
     */
    private static void updateBizBillPayBillId(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        // The reference object carries only the payment bill id, taken from param.getPayBill().
        DynamicObject payBill = TmcDataServiceHelper.newDynamicObject("cas_paybill");
        payBill.set("id", payBillInfo.getPayBillId());
        sourceBill.set("paybill", payBill);
    }

    /**
     * 清空保证金追加单对应的付款单id
     *
     * @param sourceBill 源单
     */
    private static void clearPayBillId(DynamicObject sourceBill) {
        // After this the append bill no longer refers to any payment bill.
        sourceBill.set("paybill", null);
    }
}
