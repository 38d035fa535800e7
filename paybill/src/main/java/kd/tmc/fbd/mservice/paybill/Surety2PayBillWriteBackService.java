/*
 * Writes payment-bill events back onto a surety bill (fbd_suretybill) that getSourceBill loads by
 * the source id the payment bill carries. On save and submit, addForwardValid runs before the
 * inherited validation, and the execute hooks point the bill's paybill field at the payment bill.
 * On delete, chargeback and renote, the hooks clear that field instead. Each execute hook then
 * calls BizBill2PayBillWriteBackHelper.updateBizBillLockAmt on the same bill.
 * getSourceBillCurrencyId and getSourceBillPayAmount give the base class the currency id and
 * initamount.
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
 * 保证金申请单下推付款单回写服务规则类
 *
 */
public class Surety2PayBillWriteBackService extends AbstractPayBillWriteBackService {
    /**
     * getSourceBill loads the bill with just these properties, so a field that a hook or the
     * verify helper reads should appear in this list.
     */
    private static final String SURETY_PROP = "id,billno,billstatus,bizstatus,paybill,isfinaccountfrozen,currency,"
        + "paybill,lockpayamt,initamount,eassrcid";

    /**
     * 保存回写业务单据
     *
     * @param param      回写参数
     * @param sourceBill 回写的业务单据
     */
    @Override
    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // The link is set first and the lock amount is recomputed second, both on the loaded
        // object; this method does not save either change itself.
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
        // The link to the removed payment bill is dropped before the lock amount is recomputed
        // from param.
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
        // The surety check runs before the inherited validation, so a bill that fails it stops
        // with the check's own message.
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
        return TmcDataServiceHelper.loadSingle(
            "fbd_suretybill",
            SURETY_PROP,
            new QFilter[]{new QFilter("id", "=", payBillInfo.getSourceBillId())});
    }

    /**
     * 获取源单币种id
     *
     * @param sourceBill 源单
     */
    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // A null bill or an unset currency gives 0L rather than throwing: each map step turns null
        // into empty, which falls through to orElse(0L).
        return Optional.ofNullable(sourceBill).map(r -> r.getDynamicObject("currency")).map(r -> r.getLong("id")).orElse(0L);
    }

    /**
     * 获取申请单申请金额
     *
     * @param sourceBill 源单
     */
    @Override
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        // sourceBill must be non-null here; only a missing initamount is replaced, so a null
        // amount becomes BigDecimal.ZERO.
        return Optional.ofNullable(sourceBill.getBigDecimal("initamount")).orElse(BigDecimal.ZERO);
    }

    /**
     * 校验是否可推付款单
     *
     * @param sourceBill 源单
     */
    private void addForwardValid(DynamicObject sourceBill) {
        // The helper returns an error text that is empty when the bill may be pushed; any
        // non-empty text aborts the operation as a KDBizException carrying that text.
        String msg = PushPayBillVerifyHelper.verifySuretyBill(sourceBill);
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }

    /**
     * 将保证金申请单对应上的付款单id修改为当前业务
     *
     * @param param      回写参数
     * @param sourceBill 源单
     */
    private static void updateBizBillPayBillId(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        // A new cas_paybill object holding only the payment bill id is enough to set the
        // reference; no other payment fields are filled.
        DynamicObject payBill = TmcDataServiceHelper.newDynamicObject("cas_paybill");
        payBill.set("id", payBillInfo.getPayBillId());
        sourceBill.set("paybill", payBill);
    }

    /**
     * 清空保证金申请单对应的付款单id
     *
     * @param sourceBill 源单
     */
    private static void clearPayBillId(DynamicObject sourceBill) {
        // A null reference detaches the payment bill from the surety bill; updateBizBillLockAmt
        // runs afterwards in every caller.
        sourceBill.set("paybill", null);
    }

}
