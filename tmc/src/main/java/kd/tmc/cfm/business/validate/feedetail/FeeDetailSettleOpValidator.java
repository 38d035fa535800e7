/*
 * Decides whether a fee detail bill may be settled. For each bill, validate checks that it is not
 * already settled and that it is audited. It also checks that the amounts of its counted entries
 * add up to the header payamt. Entries of letter of credit arrival or presentation type must point
 * to a business bill in one of the listed arrival statuses. Failures are added and the loop goes
 * on, so one bill can collect several messages.
 */
package kd.tmc.cfm.business.validate.feedetail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeDetailSrcBillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 费用明细结算操作校验器
 */
public class FeeDetailSettleOpValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the header and entry fields that validate reads to the parent's list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("payamt");
        selector.add("issettle");
        selector.add("billstatus");
        selector.add("entry");
        selector.add("entry.producttype");
        selector.add("entry.feeratio");
        selector.add("entry.srcbillno");
        selector.add("entry.srcbillid");
        selector.add("entry.srcstatus");
        selector.add("entry.feedetailamt");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject info = dataEntity.getDataEntity();
            // 1、已结算后，不能再进行结算操作
            if (info.getBoolean("issettle")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只能对没有进行结算的费用单据进行结算操作。",
                        "FeeDetailSettleOpValidator_2", "tmc-fbd-business", new Object[0]));
            }
            // 2、非已审核状态不能进行结算操作
            if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只能对审核后的费用单据进行结算操作，请重新选择数据。",
                        "FeeDetailSettleOpValidator_3", "tmc-fbd-business", new Object[0]));
            }
            // 4、费用明细分录金额的合计不等于费用总额，不能结算
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            // Entries whose srcstatus equals the NOAUDIT value are excluded, as in the save check
            // on ratios. Example: payamt 100 with entries 60 and 40, the 40 one NOAUDIT, sums to
            // 60 and fails.
            BigDecimal headAmt = info.getBigDecimal("payamt");
            BigDecimal entryAmts = entrys.stream()
                    .filter(entry -> !FeeDetailSrcBillStatusEnum.NOAUDIT.getValue().equals(entry.getString("srcstatus")))
                    .map(entry -> entry.getBigDecimal("feedetailamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // compareTo ignores scale, so 100 and 100.00 count as equal; a bill with no entries
            // skips this check.
            if (entrys.size() > 0 && headAmt.compareTo(entryAmts) != 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("费用明细金额的合计不等于费用金额，结算失败，请先关联业务单据。",
                        "FeeDetailSettleOpValidator_5", "tmc-fbd-business", new Object[0]));
            }
            // 5、信用证到单/交单关联的业务单据未确认时，不能结算
            for (DynamicObject feeEntry : entrys) {
                DynamicObject producttype = feeEntry.getDynamicObject("producttype");
                if (EmptyUtil.isEmpty(producttype)) {
                    continue;
                }
                ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByValue(producttype.getString("number"));
                // Only arrival and presentation entries go on; all others, including numbers that
                // match no enum, are skipped.
                if (ProductTypeEnum.LC_ARRIVAL != productTypeEnum && ProductTypeEnum.LC_PRESENT != productTypeEnum) {
                    continue;
                }
                Long srcBillId = feeEntry.getLong("srcbillid");
                // Each qualifying entry runs its own exists query on the product type's entity,
                // keyed by the entry's srcbillid.
                QFilter filter = new QFilter("id", "=", srcBillId);
                if (ProductTypeEnum.LC_ARRIVAL == productTypeEnum) {
                    // For arrival bills the listed statuses are arrival_confirm and arrival_pay;
                    // for presentation bills they are present_confirm and present_reciect.
                    filter.and(new QFilter("arrivalstatus","in", Arrays.asList(
                            "arrival_confirm",
                            "arrival_pay")
                    ));
                } else {
                    filter.and(new QFilter("arrivalstatus","in", Arrays.asList(
                            "present_confirm",
                            "present_reciect")
                    ));
                }
                // One error is added per failing entry, so two unconfirmed entries produce two
                // identical messages.
                if (!TmcDataServiceHelper.exists(productTypeEnum.getEntity(), filter.toArray())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该费用关联的业务单据未确认，不允许操作结算。",
                            "FeeDetailSettleOpValidator_4", "tmc-fbd-business", new Object[0]));
                }
            }
        }
    }

}
