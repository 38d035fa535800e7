/*
 * Validates a surety bill on submit with the same rate-field, surplus-amount and stage revenue-way
 * checks as the save rule, plus rules on linked credit and debt rows and on accounts. Each check
 * adds an error message and none returns early, so a bill may collect several messages. Debt rows
 * in entry are converted to the bill currency through getRate and summed against surplusamount.
 * Credit rows in entry_credit are checked against the islimitsurety flag of investvarieties, and
 * also for how many linked credit bills are still open. checkAccount runs last and compares the
 * settlement and fund account ids.
 */
package kd.tmc.fbd.business.validate.surety;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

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

public class SuretyBillSubmitValidator extends AbstractTmcBizOppValidator {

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
        // Credit rows are loaded alongside the debt rows because submit checks both collections.
        selector.add("entry_credit");
        selector.add("org");
        selector.add("currency");
        // 关联结算账号
        selector.add("settleaccount");
        // 资金账户
        selector.add("finaccount");
        selector.add("surplusamount");
        // Builds the path entry_credit.creditbillid.isclose so that the closed flag of each row's
        // linked credit bill is loaded for the open-credit count.
        selector.add(String.join(".", "entry_credit", "creditbillid", "isclose"));
        selector.add("entry");
        selector.add("entry.suretyamount");
        selector.add("entry.creditamount");
        selector.add("entry.debtbillno");
        selector.add("entry.debttype");
        selector.add("entry.debtcurrency");
        selector.add("entry.creditcurrency");
        return selector;
    }

    /**
     * Each bill is handled on its own, and its errors attach to its own row.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject suretyBill = extendData.getDataEntity();
            // Rate-field checks run first, and the later checks still run even if this step adds
            // messages.
            checkMustInputByInterestType(extendData, suretyBill);
            // 债务占用的保证金金额合计不能大于剩余金额
            DynamicObjectCollection entries = suretyBill.getDynamicObjectCollection("entry");
            DynamicObject org = suretyBill.getDynamicObject("org");
            DynamicObject currency = suretyBill.getDynamicObject("currency");
            BigDecimal totalSuretyAmt = Constants.ZERO;
            for (DynamicObject entry : entries) {
                DynamicObject debtCurrency = entry.getDynamicObject("debtcurrency");
                BigDecimal suretyAmount = entry.getBigDecimal("suretyamount");
                // Rows without a debt currency or a surety amount are left out of the total.
                if (EmptyUtil.isEmpty(debtCurrency) || EmptyUtil.isEmpty(suretyAmount)) {
                    continue;
                }
                // Dividing by the bill-to-debt-currency rate moves the amount into bill currency
                // at the bill currency's amtprecision, rounding half up. For example, 1000 at rate
                // 6.5 with precision 2 gives 153.85.
                BigDecimal exchangeRate = this.getRate(currency.getLong("id"), debtCurrency.getLong("id"),
                        org.getLong("id"));
                totalSuretyAmt =
                        totalSuretyAmt.add(suretyAmount.divide(exchangeRate, currency.getInt("amtprecision"), RoundingMode.HALF_UP));
            }
            // A total equal to surplusamount passes; only an excess fails.
            if (suretyBill.getBigDecimal("surplusamount").compareTo(totalSuretyAmt) < 0) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("债务占用保证金金额合计必须小于等于剩余金额。", "SuretyBillSubmitValidator_10",
                                "tmc-fbd-business", new Object[0]));
            }
            // 当收益方式为"固定频率"：利率类型，收益方案，计息基准必填。
            if (RevenueWayEnum.STAGE.getValue().equals(suretyBill.getString("revenueway"))) {
                if (EmptyUtil.isEmpty(suretyBill.getString("interesttype"))) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,利率类型不能为空。",
                            "SuretyBillSubmitValidator_6", "tmc-fbd-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(suretyBill.getString("revenueplan"))) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,收益方案不能为空。",
                            "SuretyBillSubmitValidator_1", "tmc-fbd-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(suretyBill.getString("basis"))) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("当收益方式为固定频率收益时,计息基准不能为空。",
                            "SuretyBillSubmitValidator_7", "tmc-fbd-business", new Object[0]));
                }
            }
            //非额度保证金不能关联授信，额度保证金不能关联债务
            DynamicObjectCollection creditEntry = suretyBill.getDynamicObjectCollection("entry_credit");
            // Only the islimitsurety flag of investvarieties is used below.
            DynamicObject investVarieties = suretyBill.getDynamicObject("investvarieties");
            // Both limit checks need investvarieties to be set. Without it, neither the credit-row
            // rule nor the debt-row rule is applied.
            if (EmptyUtil.isNoEmpty(investVarieties) && !investVarieties.getBoolean("islimitsurety")
                    && EmptyUtil.isNoEmpty(creditEntry)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("非额度保证金不能关联授信。",
                        "SuretyBillSubmitValidator_8", "tmc-fbd-business", new Object[0]));
            }
            // With the limit flag on, any debt row in entry fails the bill, even rows that the
            // amount total above skipped.
            if (EmptyUtil.isNoEmpty(investVarieties) && investVarieties.getBoolean("islimitsurety")
                    && EmptyUtil.isNoEmpty(suretyBill.getDynamicObjectCollection("entry"))) {
                this.addErrorMessage(extendData, ResManager.loadKDString("额度保证金不能关联债务。",
                        "SuretyBillSubmitValidator_9", "tmc-fbd-business", new Object[0]));
            }
            // Keeps the credit rows whose linked credit bill is not closed. Three rows with two
            // open give a count of two and fail, while one open row plus any closed rows passes.
            List<DynamicObject> creditNotClose = creditEntry.stream().filter(d -> !d.getBoolean("creditbillid.isclose")).collect(Collectors.toList());
            // Zero open credit bills or one open credit bill passes.
            if (creditNotClose.size() > 1) {
                this.addErrorMessage(extendData, ResManager.loadKDString("一笔保证金存入单只能关联一笔未关闭的授信额度单。",
                        "SuretyBillSubmitValidator_11", "tmc-fbd-business", new Object[0]));
            }
            // Runs after every other check, so its message is added alongside theirs.
            this.checkAccount(extendData, suretyBill);

        }
    }

    /**
     * Returns one for equal currencies or when no rate is found for today, so an unknown rate
     * leaves the amount unconverted.
     */
    private BigDecimal getRate(Long fromCurrencyId, Long tarCurrencyId, Long orgId) {
        if (fromCurrencyId.equals(tarCurrencyId)) {
            return BigDecimal.ONE;
        } else {
            BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(fromCurrencyId,
                    tarCurrencyId, orgId, DateUtils.getCurrentDate());
            if (rate == null) {
                return BigDecimal.ONE;
            } else {
                return rate;
            }
        }
    }

    /**
     * 保证金账户有数据且与存款账号相同时，提示
     */
    private void checkAccount(ExtendedDataEntity extendData, DynamicObject suretyBill) {
        // Both accounts must be set before the ids are compared. If either is empty, the check is
        // skipped.
        DynamicObject settleAccount = suretyBill.getDynamicObject("settleaccount");
        DynamicObject finaAccount = suretyBill.getDynamicObject("finaccount");
        if (EmptyUtil.isNoEmpty(settleAccount) && EmptyUtil.isNoEmpty(finaAccount)
                && settleAccount.getLong("id") == finaAccount.getLong("id")) {
            this.addErrorMessage(extendData, ResManager.loadKDString("活期账户和保证金账户不能相同。",
                    "SuretyBillSubmitValidator_13", "tmc-fbd-business", new Object[0]));
        }
    }

    /**
     * Splits the rate requirements on the expiry date. With an expiry date, a fixed or float
     * interest type needs its own rate. Without one, the demand rate is needed unless the revenue
     * way is no-revenue.
     */
    private void checkMustInputByInterestType(ExtendedDataEntity extendData, DynamicObject suretyBill) {
        // 有到期日时，定期必须输入定期利率%，浮动必须输入参考利率
        String intType = suretyBill.getString("interesttype");
        Date expireDate = suretyBill.getDate("expiredate");
        if (StringUtils.equals(InterestTypeEnum.FIXED.getValue(), intType)) {
            BigDecimal depositRate = suretyBill.getBigDecimal("interestrate");
            if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isEmpty(depositRate)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("定期利率（%）不能为空。",
                        "SuretyBillSubmitValidator_2", "tmc-fbd-business", new Object[0]));
            }
        } else if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), intType)) {
            DynamicObject referRate = suretyBill.getDynamicObject("referencerate");
            if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isEmpty(referRate)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("参考利率不能为空。",
                        "SuretyBillSubmitValidator_3", "tmc-fbd-business", new Object[0]));
            }
        }
        // 不等于无收益才校验活期利率
        String revenueWay = suretyBill.getString("revenueway");
        // A null revenue way counts as not no-revenue here, so the demand rate check applies to
        // it.
        if (!RevenueWayEnum.NOREVENUE.getValue().equals(revenueWay)) {
            if (EmptyUtil.isEmpty(expireDate) && EmptyUtil.isEmpty(suretyBill.getBigDecimal("demandrate"))) {
                this.addErrorMessage(extendData, ResManager.loadKDString("活期利率不能为空。",
                        "SuretyBillSubmitValidator_5", "tmc-fbd-business", new Object[0]));
            }
        }
    }
}
