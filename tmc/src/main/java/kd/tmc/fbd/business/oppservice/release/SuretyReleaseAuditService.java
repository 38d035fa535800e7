/*
 * Applies an audited surety release bill to its source surety bill and to the linked debit bills.
 * In process, each release bill first refreshes the debt status on its repayment entries and
 * writes its amounts back to the debit bills. The new debit totals are grouped by surety bill id.
 * The surety bills are then loaded in one query, and each one has its released, surplus, status
 * and revenue totals updated. Its letter-of-credit entries are synced to the debit totals, and all
 * surety bills are saved together. The beforeCommit hook then audits the submitted settle-int
 * revenue bills whose source is one of the release bills flagged as revenue.
 */
package kd.tmc.fbd.business.oppservice.release;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.IntDataSource;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyReleaseAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // These are the release-bill fields read below: the entry fields feed writeEntryDebtStatus
        // and the letter-of-credit matching, amount, releasedate and realrevenue feed
        // setSrcSuretyBillValues, and isrevenue selects the bills for auditSuretySettleInt.
        List<String> selector = super.getSelector();
        selector.add("suretybill");
        selector.add("amount");
        selector.add("entry");
        selector.add("repaydebt");
        selector.add("entry.debtcurrency");
        selector.add("entry.debttype");
        selector.add("entry.debtbillid");
        selector.add("suretystatus");

        selector.add("realrevenue"); // 处理 上次解除日期、已解除金额、实际收益、解除保证金 用到了实际收益字段
        selector.add("releasedate");
        selector.add("apply");

        // 审核时作为收益的解除单需要审核关联的结算收益单
        selector.add("sourcebillid");
        selector.add("isrevenue");

        selector.add("org");
        selector.add("currency");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<Long, Map<Long, BigDecimal>> suretyIdDebitMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Only the in-memory entries of the release bill are changed here; no save call in
            // this method covers them.
            writeEntryDebtStatus(dataEntity.getDynamicObjectCollection("entry"));
            // The flag is true here and false in the un-audit service; the returned debit bills
            // are saved at once and their totalsuretymoney values are kept for the entry sync
            // below.
            List<DynamicObject> debitBills = SuretyBillHelper.getWriteBackDebit("release", dataEntity,true);
            SaveServiceHelper.update(debitBills.toArray(new DynamicObject[0]));
            // Collectors.toMap throws IllegalStateException if two returned debit bills share an
            // id.
            Map<Long, BigDecimal> debitBillMap = debitBills.stream().collect(Collectors.toMap(k ->
                    k.getLong("id"), v -> v.getBigDecimal("totalsuretymoney")));
            // Keyed by surety bill id, so two release bills of the same surety bill in one batch
            // overwrite each other here, and the toMap below throws on that duplicate key.
            suretyIdDebitMap.put(dataEntity.getDynamicObject("suretybill").getLong("id"), debitBillMap);
        }
        Map<Long, DynamicObject> suretyIdReleaseMap = Arrays.stream(dataEntities).collect(
                Collectors.toMap(r -> (Long) r.getDynamicObject("suretybill").getPkValue(), r -> r));
        QFilter qFilter = new QFilter("id", "in", suretyIdReleaseMap.keySet());
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
                "lastreleasedate,releaseamount,amount,surplusamount,bizstatus,totalamount,prefutureamt,revenue_entry,entry,entry.debttype,entry.debtbillid,entry.suretyamount",
                qFilter.toArray());
        for (DynamicObject suretyBill : suretyBills) {
            DynamicObject releaseBill = suretyIdReleaseMap.get(suretyBill.getLong("id"));
            setSrcSuretyBillValues(suretyBill, releaseBill);

            Map<Long, BigDecimal> debitBillMap = suretyIdDebitMap.get(suretyBill.getLong("id"));
            DynamicObjectCollection entryCol = suretyBill.getDynamicObjectCollection("entry");
            // Only letter-of-credit entries whose debt bill came back from the write-back are
            // matched; every other entry keeps its suretyamount.
            List<DynamicObject> lcEntries = entryCol.stream()
                    .filter(f -> DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(f.getString("debttype"))
                            && debitBillMap.containsKey(f.getLong("debtbillid"))).collect(Collectors.toList());
            for (DynamicObject lcEntry : lcEntries) {
                lcEntry.set("suretyamount", debitBillMap.get(lcEntry.getLong("debtbillid")));
            }
        }
        // One save covers every surety bill, and it runs after all of them have been updated.
        SaveServiceHelper.save(suretyBills);
    }

    /**
     * 对需还债的分录，按债务类型查询债务单据状态，并回写到分录的保证金状态。
     *
     * @param entrys dynamicObjectCollection
     */
    private void writeEntryDebtStatus(DynamicObjectCollection entrys) {
        for (DynamicObject entry : entrys) {
            // Entries not marked for debt repayment keep their current suretystatus.
            if (!entry.getBoolean("repaydebt")) {
                continue;
            }
            // The debt type value is also used as the entity name queried below, and each of the
            // three known types picks that entity's status field.
            String bizType = entry.getString("debttype");
            String column = null;
            if (DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(bizType)) {
                column = "creditstatus";
            } else if (DebtBillTypeEnum.CDM_PAYABLEBILL.getValue().equals(bizType)) {
                column = "draftbillstatus";
            } else if (DebtBillTypeEnum.GM_LETTEROFGUARANTEE.getValue().equals(bizType)) {
                column = "bizstatus";
            }

            DynamicObject bizBill = null;

            // For any other debt type no query runs, and getActDebtBizStatus receives a null bill.
            if (column != null) {
                bizBill = QueryServiceHelper.queryOne(bizType, column, new QFilter[]{new QFilter("id", "=", entry.getLong("debtbillid"))});
            }
            String debtStatus = SuretyBillHelper.getActDebtBizStatus(bizBill, bizType);
            entry.set("suretystatus", debtStatus);
        }
    }

    private void setSrcSuretyBillValues(DynamicObject suretyBill, DynamicObject releaseBill) {
        suretyBill.set("lastreleasedate", releaseBill.getDate("releasedate"));
        BigDecimal releaseAmount = suretyBill.getBigDecimal("releaseamount").add(releaseBill.getBigDecimal("amount"));
        suretyBill.set("releaseamount", releaseAmount);
        BigDecimal finAmount = suretyBill.getBigDecimal("amount");
        // The surplus is recomputed from the total amount, not from the old surplus. For example,
        // with amount 100, 30 already released and this release 70, releaseamount becomes 100 and
        // the surplus 0, so the bill ends. A release of 20 instead gives 50 and 50, and the bill
        // becomes partly released.
        BigDecimal surplusAmount = finAmount.subtract(releaseAmount);
        suretyBill.set("surplusamount", surplusAmount);
        if (BigDecimal.ZERO.compareTo(surplusAmount) == 0) {
            suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_END.getValue());
            // 已结束时，将未解除收益设置为 0,收益产生计划行 清空
            suretyBill.set("prefutureamt", BigDecimal.ZERO);
            suretyBill.getDynamicObjectCollection("revenue_entry").clear();
        } else {
            suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_PART.getValue());
        }
        // The release's actual revenue is added to the running total in both branches.
        BigDecimal totalRevenue = suretyBill.getBigDecimal("totalamount").add(releaseBill.getBigDecimal("realrevenue"));
        suretyBill.set("totalamount", totalRevenue);
    }

    /**
     * 审核 fbd_surety_settleint
     */
    private void auditSuretySettleInt(DynamicObject[] dataEntities) {
        // Only release bills flagged as revenue contribute their ids to the filter.
        Set<Object> releaseIds = Arrays.stream(dataEntities).filter(rel -> rel.getBoolean("isrevenue"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("sourcebillid", "in", releaseIds);
        qFilter.and(new QFilter("datasource", "=", IntDataSource.SETTLEINT.getValue()));
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
        // The filter keeps only the SETTLEINT data source in submitted status, so bills in other
        // statuses are left as they are.
        List<Object> revenueBills = QueryServiceHelper.queryPrimaryKeys("fbd_surety_settleint", qFilter.toArray(), null, -1);
        // 只审核已提交状态的结算收益单
        if (EmptyUtil.isNoEmpty(revenueBills)) {
            OperateOption operateOption = OperateOption.create();
            // The releaseAudit variable goes with the audit operation, so handlers on
            // fbd_surety_settleint can read it.
            operateOption.setVariableValue("releaseAudit", "true");
            Object[] revBillIds = revenueBills.toArray();
            TmcOperateServiceHelper.execOperate("audit", "fbd_surety_settleint", revBillIds, operateOption);
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The settle-int bills are audited from this hook rather than from process.
        auditSuretySettleInt(dataEntities);
    }
}
