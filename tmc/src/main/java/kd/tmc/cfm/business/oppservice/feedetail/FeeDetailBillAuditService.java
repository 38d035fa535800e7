/*
 * Audit operation for fee bills. For each bill it first adds the bill's forfait detail amounts
 * onto the referenced forfait bills and recomputes their net receipt, comprehensive cost and
 * annual cost rate, saving those forfait bills at once. It then sets the fee bill's unshared
 * amount to payamt minus the sum of all its detail amounts. All fee bills are saved together after
 * the loop, so the forfait saves come before the fee bill save.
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
 *     手续费单审核
 * </strong>
 * </p>
 *
 */
public class FeeDetailBillAuditService extends AbstractTmcBizOppService {
    private static final Log LOGGER = LogFactory.getLog(FeeDetailBillAuditService.class);

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        // These header and entry fields are the ones read in process and in the forfait update.
        sic.add("payamt");
        sic.add("enpayamt");
        sic.add("entry");
        sic.add("entry.feedetailamt");
        sic.add("entry.producttype");
        sic.add("entry.feeratio");
        sic.add("entry.srcbillno");
        sic.add("entry.srcbillid");
        // 独享/分摊标识
        sic.add("sharetype");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject info : dataEntities) {
            //福费廷特有业务处理
            forfeitTotalFeeAmtDeal(info);
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            BigDecimal payAmt = info.getBigDecimal("payamt");
            // 计算未分摊金额
            BigDecimal sharedAmt = BigDecimal.ZERO;
            for (DynamicObject row : entrys) {
                // 未分摊金额更新
                sharedAmt = sharedAmt.add(row.getBigDecimal("feedetailamt"));
            }
            // 更新未分摊金额
            info.set("enpayamt", payAmt.subtract(sharedAmt));
        }
        SaveServiceHelper.save(dataEntities);

    }

    /**
     * 福费廷手续费单需要更新实际保付手续费
     */
    private void forfeitTotalFeeAmtDeal(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
        // Only rows with a product type, source bill id and detail amount whose product number
        // maps to the forfait type are kept, grouped by the source forfait bill id.
        Map<Long, List<DynamicObject>> idObjBillMaps = entrys.stream().filter(o ->
                EmptyUtil.isNoEmpty(o.getDynamicObject("producttype")) && EmptyUtil.isNoEmpty(o.getLong("srcbillid"))
                && EmptyUtil.isNoEmpty(o.getBigDecimal("feedetailamt")) && ProductTypeEnum.LC_FORFAIT == ProductTypeEnum.getEnumByValue(o.getDynamicObject("producttype").getString("number")))
                .collect(Collectors.groupingBy(o -> o.getLong("srcbillid")));
        // groupingBy never yields an empty group, so the reduce always has a value and get() does
        // not fail; two rows of 300 and 200 on one forfait give 500.
        Map<Long, BigDecimal> idAmtMap = idObjBillMaps.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                o -> o.getValue().stream().map(o2 -> o2.getBigDecimal("feedetailamt")).reduce(BigDecimal::add).get()));
        if (EmptyUtil.isNoEmpty(idAmtMap)) {
            // The forfait bills are loaded by the grouped ids, so each loaded bill has a matching
            // amount in idAmtMap.
            DynamicObject[] forfaitBills = TmcDataServiceHelper.load(idAmtMap.keySet().toArray(), MetadataServiceHelper.getDataEntityType(ProductTypeEnum.LC_FORFAIT.getEntity()));
            for (DynamicObject forfaitBill : forfaitBills) {
                BigDecimal feeAmt = idAmtMap.get(forfaitBill.getLong("id"));
                // Audit adds the fee amount to the forfait's running fee total; unaudit subtracts
                // the same sum.
                BigDecimal totalFeeAmount = forfaitBill.getBigDecimal("totalfeeamount").add(feeAmt);
                forfaitBill.set("totalfeeamount", totalFeeAmount);
                // 收款净额 = 买断金额 - 手续费总额 - 预扣利息
                BigDecimal buyoutAmount = forfaitBill.getBigDecimal("buyoutamount");
                // The figures are recomputed only for a positive buyout amount; otherwise net
                // receipt and rate are zeroed and comprehensivecost is left as it was.
                if (BigDecimal.ZERO.compareTo(buyoutAmount) < 0) {
                    BigDecimal withAmount = forfaitBill.getBigDecimal("withholdinterestamount");
                    BigDecimal recnetAmount = buyoutAmount.subtract(totalFeeAmount).subtract(withAmount);
                    forfaitBill.set("recnetamount", recnetAmount);
                    // 综合成本 = 买断金额 - 收款净额
                    BigDecimal comprehensiveCost = buyoutAmount.subtract(recnetAmount);
                    forfaitBill.set("comprehensivecost", comprehensiveCost);
                    // 综合成本年利率 = 综合成本 /（买断金额 * （起止日 - 1））* 360 * 100
                    Date validDate = forfaitBill.getDate("validdate");
                    Date endDate = forfaitBill.getDate("enddate");
                    BigDecimal costRate = BigDecimal.ZERO;
                    if (validDate != null && endDate != null) {
                        // One day is taken off the date difference, and the rate stays zero unless
                        // the result is positive.
                        int diffDays = DateUtils.getDiffDays(validDate, endDate) - 1;
                        if (diffDays > 0) {
                            // With cost 25,000, buyout 1,000,000 and 90 days, 25,000 / 90,000,000
                            // rounds to 0.0002777778 at ten places, and times 36,000 gives
                            // 10.0000008.
                            costRate = comprehensiveCost.divide(buyoutAmount.multiply(new BigDecimal(diffDays)), 10, RoundingMode.HALF_UP).multiply(new BigDecimal(360 * 100));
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
