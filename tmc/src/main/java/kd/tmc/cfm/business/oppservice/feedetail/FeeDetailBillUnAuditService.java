/*
 * Unaudit operation for fee bills. For each bill it takes the bill's forfait detail amounts back
 * off the referenced forfait bills' fee totals and recomputes their net receipt, comprehensive
 * cost and annual cost rate, then saves those forfait bills. The fee bills themselves are neither
 * changed nor saved here, and their unshared amount is left as audit set it.
 */
package kd.tmc.cfm.business.oppservice.feedetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * <strong>
 *    手续费单取消审核
 * </strong>
 * </p>
 *
 */
public class FeeDetailBillUnAuditService extends AbstractTmcBizOppService {
    private static final Log LOGGER = LogFactory.getLog(FeeDetailBillUnAuditService.class);

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        // Fields read by the forfait reversal; the unshared amount and share type are not needed
        // because they are not touched.
        sic.add("payamt");
        sic.add("entry");
        sic.add("entry.feedetailamt");
        sic.add("entry.producttype");
        sic.add("entry.feeratio");
        sic.add("entry.srcbillno");
        sic.add("entry.srcbillid");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject info : dataEntities) {
            //福费廷特有业务处理
            forfeitTotalFeeAmtDeal(info);
        }
    }

    /**
     * 福费廷手续费单需要更新实际保付手续费
     */
    private void forfeitTotalFeeAmtDeal(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
        // Same row filter and grouping as in audit: forfait rows with a product type, source bill
        // id and amount, keyed by source bill id.
        Map<Long, List<DynamicObject>> idObjBillMaps = entrys.stream().filter(o ->
                EmptyUtil.isNoEmpty(o.getDynamicObject("producttype")) && EmptyUtil.isNoEmpty(o.getLong("srcbillid"))
                        && EmptyUtil.isNoEmpty(o.getBigDecimal("feedetailamt")) && ProductTypeEnum.LC_FORFAIT == ProductTypeEnum.getEnumByValue(o.getDynamicObject("producttype").getString("number")))
                .collect(Collectors.groupingBy(o -> o.getLong("srcbillid")));
        Map<Long, BigDecimal> idAmtMap = idObjBillMaps.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                o -> o.getValue().stream().map(o2 -> o2.getBigDecimal("feedetailamt")).reduce(BigDecimal::add).get()));
        if (EmptyUtil.isNoEmpty(idAmtMap)) {
            DynamicObject[] forfaitBills = TmcDataServiceHelper.load(idAmtMap.keySet().toArray(), MetadataServiceHelper.getDataEntityType(ProductTypeEnum.LC_FORFAIT.getEntity()));
            for (DynamicObject forfaitBill : forfaitBills) {
                BigDecimal feeAmt = idAmtMap.get(forfaitBill.getLong("id"));
                // Adding the negated sum subtracts this fee bill's share: a fee total of 5,000
                // with 500 from this bill becomes 4,500.
                BigDecimal totalFeeAmount = forfaitBill.getBigDecimal("totalfeeamount").add(feeAmt.negate());
                forfaitBill.set("totalfeeamount", totalFeeAmount);
                // 收款净额 = 买断金额 - 手续费总额 - 预扣利息
                BigDecimal buyoutAmount = forfaitBill.getBigDecimal("buyoutamount");
                // For a buyout of zero or less, net receipt and rate are zeroed and
                // comprehensivecost keeps its previous value.
                if (BigDecimal.ZERO.compareTo(buyoutAmount) < 0) {
                    BigDecimal withAmount = forfaitBill.getBigDecimal("withholdinterestamount");
                    BigDecimal recnetAmount = buyoutAmount.subtract(totalFeeAmount).subtract(withAmount);
                    forfaitBill.set("recnetamount", recnetAmount);
                    // 综合成本 = 买断金额 - 收款净额
                    BigDecimal comprehensiveCost = buyoutAmount.subtract(recnetAmount);
                    forfaitBill.set("comprehensivecost", comprehensiveCost);
                    // 综合成本年利率 = 综合成本 / 买断金额 / （起止日 - 1）* 36000
                    Date validDate = forfaitBill.getDate("validdate");
                    Date endDate = forfaitBill.getDate("enddate");
                    BigDecimal costRate = BigDecimal.ZERO;
                    if (validDate != null && endDate != null) {
                        int diffDays = DateUtils.getDiffDays(validDate, endDate) - 1;
                        if (diffDays > 0) {
                            // Dividing in two rounded steps, cost over buyout and then over days,
                            // before multiplying by 36,000: cost 24,500, buyout 1,000,000 and 90
                            // days give 0.0245 then 0.0002722222 and 9.7999992; the
                            // single-division form used in audit can differ in the last places.
                            costRate = comprehensiveCost.divide(buyoutAmount, 10, RoundingMode.HALF_UP)
                                    .divide(new BigDecimal(diffDays), 10, RoundingMode.HALF_UP).multiply(new BigDecimal(36000));
                        }
                    }
                    forfaitBill.set("comprehensivecostrate", costRate);
                } else {
                    forfaitBill.set("recnetamount", BigDecimal.ZERO);
                    forfaitBill.set("comprehensivecostrate", BigDecimal.ZERO);
                }
            }
            SaveServiceHelper.save(forfaitBills);
        }
    }
}
