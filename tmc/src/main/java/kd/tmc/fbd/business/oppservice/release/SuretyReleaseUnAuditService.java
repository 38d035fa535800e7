/*
 * Reverses an audited surety release bill. In process, each release bill flagged as revenue first
 * has its settle-int revenue bill deleted. Then its debit bills are written back in the reverse
 * direction and saved. The surety bills are loaded in one query, their released, surplus, status,
 * last-release-date and revenue totals are rolled back, their letter-of-credit entries are synced
 * to the debit totals, and all are saved together. The beforeCommit hook then recalculates the
 * revenue plan of each surety bill that had a revenue release.
 */
package kd.tmc.fbd.business.oppservice.release;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.IntDataSource;
import kd.tmc.fbd.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyReleaseUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("suretybill");
        selector.add("amount");
        selector.add("realrevenue"); // 处理 上次解除日期、已解除金额、实际收益、解除保证金 用到了实际收益字段。
        selector.add("apply");
        // 反审核时作为收益的解除单需要删除关联的结算收益单
        selector.add("sourcebillid");
        selector.add("isrevenue");

        selector.add("org");
        selector.add("currency");
        selector.add("entry");
        selector.add("entry.debtcurrency");
        selector.add("entry.debttype");
        selector.add("entry.debtbillid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<Long, Map<Long, BigDecimal>> suretyIdDebitMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // 如果解除收益，则将关联的收益单进行删除
            deleteSuretySettleInt(dataEntity);
            // The false flag is the reverse of the audit service's true call; the updated debit
            // bills are saved immediately and their totals collected for the entry sync.
            List<DynamicObject> debitBills = SuretyBillHelper.getWriteBackDebit("release", dataEntity, false);
            SaveServiceHelper.update(debitBills.toArray(new DynamicObject[0]));
            Map<Long, BigDecimal> debitBillMap = debitBills.stream().collect(Collectors.toMap(k ->
                    k.getLong("id"), v -> v.getBigDecimal("totalsuretymoney")));
            suretyIdDebitMap.put(dataEntity.getDynamicObject("suretybill").getLong("id"), debitBillMap);
        }

        // Collectors.toMap throws IllegalStateException if two release bills in the batch share a
        // surety bill.
        Map<Long, DynamicObject> releaseBillMap = Arrays.stream(dataEntities).collect(Collectors.toMap(r -> r.getDynamicObject("suretybill").getLong("id"), r -> r));

        // The map is empty only for an empty batch, and then nothing is loaded or saved.
        if (EmptyUtil.isEmpty(releaseBillMap)) {
            return;
        }
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
                "billno,lastreleasedate,bizstatus,releaseamount,amount,surplusamount,totalamount,entry,entry.debttype,entry.debtbillid,entry.suretyamount",
                new QFilter("id", "in", releaseBillMap.keySet()).toArray());
        for (DynamicObject suretyBill : suretyBills) {
            DynamicObject releaseBill = releaseBillMap.get(suretyBill.getLong("id"));
            // 解除单对应的保证金单，有可能单据为空
            if (EmptyUtil.isEmpty(releaseBill)) {
                continue;
            }

            setSrcSuretyBillValues(suretyBill, releaseBill);
            Map<Long, BigDecimal> debitBillMap = suretyIdDebitMap.get(suretyBill.getLong("id"));
            DynamicObjectCollection entryCol = suretyBill.getDynamicObjectCollection("entry");
            // Only letter-of-credit entries whose debt bill was written back take the debit bill's
            // totalsuretymoney; other entries are untouched.
            List<DynamicObject> lcEntries = entryCol.stream()
                    .filter(f -> DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(f.getString("debttype"))
                            && debitBillMap.containsKey(f.getLong("debtbillid"))).collect(Collectors.toList());
            for (DynamicObject lcEntry : lcEntries) {
                lcEntry.set("suretyamount", debitBillMap.get(lcEntry.getLong("debtbillid")));
            }
        }
        SaveServiceHelper.save(suretyBills);
    }

    private void setSrcSuretyBillValues(DynamicObject suretyBill, DynamicObject releaseBill) {

        // 上次解除日期取该保证金单下其余已审核解除单中最大的解除日期
        Date maxReleaseDate = getMaxReleaseDate(suretyBill.getLong("id"), releaseBill.getLong("id"));

        suretyBill.set("lastreleasedate", maxReleaseDate); // 上次解除日期
        // Partly released is set first and is overwritten only when nothing stays released.
        // prefutureamt and revenue_entry, which audit clears when the bill ends, are not restored
        // here.
        suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_PART.getValue());
        BigDecimal curRedAmount = releaseBill.getBigDecimal("amount");
        BigDecimal releaseAmount = suretyBill.getBigDecimal("releaseamount").subtract(curRedAmount);
        suretyBill.set("releaseamount", releaseAmount);
        BigDecimal surAmount = suretyBill.getBigDecimal("surplusamount");
        // The surplus gets this release added back instead of being recomputed from the total. For
        // example, with amount 100, releaseamount 100, surplus 0 and this release 40, the result
        // is releaseamount 60 and surplus 40, partly released. Undoing a single release of 100
        // leaves releaseamount 0, so the status becomes SURETY_DONE.
        BigDecimal calSurAmount = surAmount.add(curRedAmount);
        suretyBill.set("surplusamount", calSurAmount);
        if (releaseAmount.compareTo(BigDecimal.ZERO) == 0) {
            suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_DONE.getValue());
        }

        // This undoes the audit's addition of the release's actual revenue.
        BigDecimal totalRevenue = suretyBill.getBigDecimal("totalamount").subtract(releaseBill.getBigDecimal("realrevenue"));
        suretyBill.set("totalamount", totalRevenue);

    }

    /**
     * 查询同一保证金单下、除当前解除单外已审核解除单的最大解除日期，没有则返回 null。
     */
    public static Date getMaxReleaseDate(Long suretyBillId, Long releaseBillId) {
        QFilter qFilter = new QFilter("suretybill", "=", suretyBillId);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("id", "!=", releaseBillId);
        // Sorting by date descending with a limit of one row leaves only the latest date.
        DynamicObjectCollection releaseCol = QueryServiceHelper.query("fbd_suretyreleasebill",
                "releasedate",
                qFilter.toArray(), "releasedate desc", 1);
        return EmptyUtil.isNoEmpty(releaseCol) ? releaseCol.get(0).getDate("releasedate") : null;
    }


    private void deleteSuretySettleInt(DynamicObject dataEntity) {
        boolean isRevenue = dataEntity.getBoolean("isrevenue");
        if (!isRevenue) {
            return;
        }
        Long pkID = dataEntity.getLong("id");
        QFilter qFilter = new QFilter("sourcebillid", "=", pkID);
        qFilter.and(new QFilter("datasource", "=", IntDataSource.SETTLEINT.getValue()));
        // Only a settle-int bill with the SETTLEINT data source is matched, and it is deleted
        // whatever its status.
        DynamicObject revenueBill = QueryServiceHelper.queryOne("fbd_surety_settleint", "id", qFilter.toArray());
        if (EmptyUtil.isEmpty(revenueBill)) {
            return;
        }
        OperationResult result = TmcOperateServiceHelper.execOperate("directdelete", "fbd_surety_settleint",
                new Object[]{revenueBill.get("id")},
                OperateOption.create());
        if (!result.isSuccess()) {
            // The exception carries the delete operation's message and ends the un-audit for the
            // whole batch.
            throw new KDBizException(ResManager.loadKDString("反审核失败。删除收益单失败，失败信息:%s。", "SuretyReleaseUnAuditService_1", "tmc-fbd-business", result.getMessage()));
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // 反审核时需要重新计算关联保证金单的收益计划
        for (DynamicObject dataEntity : dataEntities) {
            boolean isRevenue = dataEntity.getBoolean("isrevenue");
            // 作为收益的解除单
            if (isRevenue) {
                // The plan is recalculated once per revenue release bill, so a surety bill with
                // several such bills in the batch is recalculated several times.
                RevenuePlanCalHelper.calRevenuePlan(dataEntity.getDynamicObject("suretybill").getLong("id"), "fbd_surety_settleint", operationVariable);
            }
        }
    }
}
