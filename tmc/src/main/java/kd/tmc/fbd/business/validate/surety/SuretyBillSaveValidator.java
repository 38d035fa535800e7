/*
 * Validates a surety bill on save by adding error messages rather than throwing, so one bill can
 * collect several failures. It first checks the rate fields, which depend on the interest type,
 * the expiry date and the revenue way. Next it converts each debt row's surety amount into the
 * bill currency and requires the total not to exceed surplusamount. Last, for the stage revenue
 * way, it requires interest type, revenue plan and basis. getSelector lists every field read here,
 * including the entry sub-fields, so that they are loaded for validate.
 */
package kd.tmc.fbd.business.validate.surety;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("expiredate");
        selector.add("interesttype");
        selector.add("revenueway");
        selector.add("revenueplan");
        selector.add("interestrate");
        selector.add("referencerate");
        selector.add("basis");
        selector.add("demandrate");
        selector.add("amount");
        selector.add("entry");
        selector.add("currency");
        selector.add("org");
        selector.add("surplusamount");
        selector.add("entry.suretyamount");
        selector.add("entry.creditamount");
        selector.add("entry.debtbillno");
        selector.add("entry.debtcurrency");
        selector.add("entry.creditcurrency");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject suretyBill = extendData.getDataEntity();
            // Runs before the amount check. Both checks add messages to the same bill
            // independently, so neither stops the other.
            checkMustInputByInterestType(extendData, suretyBill);
            // 债务占用的保证金金额合计不能大于剩余金额
            DynamicObjectCollection entries = suretyBill.getDynamicObjectCollection("entry");
            DynamicObject org = suretyBill.getDynamicObject("org");
            DynamicObject currency = suretyBill.getDynamicObject("currency");
            // The total starts at zero, so a bill with no usable rows is compared against zero.
            BigDecimal totalSuretyAmt = Constants.ZERO;
            for (DynamicObject entry : entries) {
                DynamicObject debtCurrency = entry.getDynamicObject("debtcurrency");
                BigDecimal suretyAmount = entry.getBigDecimal("suretyamount");
                // Rows lacking a debt currency or a surety amount are skipped and add nothing to
                // the total.
                if (EmptyUtil.isEmpty(debtCurrency) || EmptyUtil.isEmpty(suretyAmount)) {
                    continue;
                }
                // The rate runs from the bill currency to the debt currency, so dividing converts
                // the row amount back into bill currency. For example, 700 at rate 7 with
                // amtprecision 2 gives 100.00, and 100 at rate 3 gives 33.33 by half-up rounding.
                BigDecimal exchangeRate = this.getRate(currency.getLong("id"), debtCurrency.getLong("id"),
                        org.getLong("id"));
                totalSuretyAmt =
                        totalSuretyAmt.add(suretyAmount.divide(exchangeRate, currency.getInt("amtprecision"), RoundingMode.HALF_UP));
            }
            // Equal amounts pass; only a total strictly above surplusamount is rejected.
            if (suretyBill.getBigDecimal("surplusamount").compareTo(totalSuretyAmt) < 0) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("债务占用保证金金额合计必须小于等于剩余金额。", "SuretyBillSaveValidator_1",
                                "tmc-fbd-business", new Object[0]));
            }
            // 当收益方式为"固定频率"：利率类型，收益方案，计息基准必填。
            if (RevenueWayEnum.STAGE.getValue().equals(suretyBill.getString("revenueway"))) {
                if (EmptyUtil.isEmpty(suretyBill.getString("interesttype"))) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,利率类型不能为空。",
                            "SuretyBillSaveValidator_2", "tmc-fbd-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(suretyBill.getString("revenueplan"))) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,收益方案不能为空。",
                            "SuretyBillSaveValidator_3", "tmc-fbd-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(suretyBill.getString("basis"))) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,计息基准不能为空。",
                            "SuretyBillSaveValidator_4", "tmc-fbd-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Same-currency pairs skip the lookup and return one. Otherwise the rate for the current date
     * in the given org is fetched.
     */
    private BigDecimal getRate(Long fromCurrencyId, Long tarCurrencyId, Long orgId) {
        if (fromCurrencyId.equals(tarCurrencyId)) {
            return BigDecimal.ONE;
        } else {
            BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(fromCurrencyId,
                    tarCurrencyId, orgId, DateUtils.getCurrentDate());
            // A missing rate is treated as one, so the row amount is summed unconverted instead of
            // failing the division.
            if (rate == null) {
                return BigDecimal.ONE;
            } else {
                return rate;
            }
        }
    }

    /**
     * Adds one message per missing rate field and never stops validation of the bill.
     */
    private void checkMustInputByInterestType(ExtendedDataEntity extendData, DynamicObject suretyBill) {
        // 有到期日时，定期必须输入定期利率%，浮动必须输入参考利率
        String intType = suretyBill.getString("interesttype");
        Date expireDate = suretyBill.getDate("expiredate");
        // The fixed and float branches require their rate only when an expiry date is present. Any
        // other interest type skips both branches.
        if (StringUtils.equals(InterestTypeEnum.FIXED.getValue(), intType)) {
            BigDecimal depositRate = suretyBill.getBigDecimal("interestrate");
            if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isEmpty(depositRate)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("定期利率（%）不能为空。",
                        "SuretyBillSaveValidator_5",
                        "tmc-fbd-business", new Object[0]));
            }
        } else if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), intType)) {
            DynamicObject referRate = suretyBill.getDynamicObject("referencerate");
            if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isEmpty(referRate)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("参考利率不能为空。",
                        "SuretyBillSaveValidator_6",
                        "tmc-fbd-business", new Object[0]));
            }
        }
        // 不等于无收益才校验活期利率
        String revenueWay = suretyBill.getString("revenueway");
        // A null revenue way is not equal to the no-revenue value, so the demand rate check still
        // applies to it. That rate is needed only when there is no expiry date.
        if (!RevenueWayEnum.NOREVENUE.getValue().equals(revenueWay)) {
            if (EmptyUtil.isEmpty(expireDate) && EmptyUtil.isEmpty(suretyBill.getBigDecimal("demandrate"))) {
                this.addErrorMessage(extendData, ResManager.loadKDString("活期利率不能为空。",
                        "SuretyBillSaveValidator_7",
                        "tmc-fbd-business", new Object[0]));
            }
        }
    }

}
