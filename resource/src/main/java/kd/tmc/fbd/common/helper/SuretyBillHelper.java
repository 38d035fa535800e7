/*
 * Handles deposit bills and the debt bills they guarantee. It writes guarantee totals back onto
 * debt bills when append or release bills are audited or unaudited, reads a floating rate for a
 * date, and maps debt rows or debt bill states to guarantee status codes. getWriteBackDebit only
 * changes the loaded objects; saving them is up to the caller.
 */
package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.SuretyStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 保证金单据
 */
public class SuretyBillHelper {

    /**
     * 追加单、解除单审核（isAudit=true）或反审核（false）时反写债务单据的担保金额合计（totalsuretymoney）。
     * 追加单按分录追加金额（appendamt）增加；解除单的解除金额（amount）按分录顺序在各债务占用的保证金（suretyamount，
     * 为空时不限）内冲减；反审核时反向。
     * @return 已修改、待保存的债务单据（id、totalsuretymoney），同一债务单据只返回一次
     */
    public static List<DynamicObject> getWriteBackDebit(String bizType, DynamicObject bill, boolean isAudit) {
        // Keyed by entity code plus id and kept in insertion order, so several rows on one debt
        // bill add up on a single object.
        Map<String, DynamicObject> debtBills = new LinkedHashMap<>();
        // remain starts at the release amount and shrinks row by row; it is used only for bills
        // that are not append bills.
        BigDecimal remain = bill.getBigDecimal("amount");
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            String debtType = entry.getString("debttype");
            long debtBillId = entry.getLong("debtbillid");
            // Rows without a debt type or debt bill id are skipped and do not use up remain.
            if (EmptyUtil.isEmpty(debtType) || debtBillId == 0L) {
                continue;
            }
            BigDecimal amount = entry.getBigDecimal("appendamt");
            if (!"append".equals(bizType)) {
                BigDecimal suretyAmount = entry.getBigDecimal("suretyamount");
                // For example, a release of 1000 over rows with suretyamount 600 and 600 takes 600
                // and then 400; any later rows get zero.
                amount = EmptyUtil.isEmpty(suretyAmount) ? remain : remain.min(suretyAmount);
                remain = remain.subtract(amount);
                // Release amounts are negated, so auditing a release lowers totalsuretymoney and
                // unauditing raises it back.
                amount = amount.negate();
            }
            DynamicObject debtBill = debtBills.computeIfAbsent(debtType + debtBillId, k -> TmcDataServiceHelper
                    .loadSingle(debtType, "id,totalsuretymoney", new QFilter("id", "=", debtBillId).toArray()));
            // A debt bill that cannot be loaded is skipped. computeIfAbsent stores nothing for a
            // null result, so it is queried again on each of its rows, and its share has still
            // been taken from remain.
            if (debtBill != null) {
                debtBill.set("totalsuretymoney",
                        debtBill.getBigDecimal("totalsuretymoney").add(isAudit ? amount : amount.negate()));
            }
        }
        return new ArrayList<>(debtBills.values());
    }

    /**
     * 浮动利率保证金在某日（为空时为今天）的年利率：其参考利率（referencerate）在该日及之前最近一天的可用参考利率
     * 数据（md_datarate 的 endprice）；没有参考利率或数据时为 null
     */
    public static BigDecimal getDateYearRate(DynamicObject suretyBill, Date date) {
        DynamicObject referRate = suretyBill.getDynamicObject("referencerate");
        if (referRate == null) {
            return null;
        }
        QFilter filter = new QFilter("referrate", "=", referRate.getPkValue()).and("enable", "=", "1")
                .and("bizdate", "<=", date == null ? DateUtils.getCurrentDate() : date);
        // Sorting by bizdate descending with a limit of 1 takes the latest enabled rate on or
        // before the date.
        DynamicObjectCollection rates = QueryServiceHelper.query("md_datarate", "endprice", filter.toArray(),
                "bizdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("endprice");
    }

    /**
     * 保证金单据各债务分录的债务单据 id → （分录记录的担保状态 suretystatus，见 SuretyStatusEnum；是否已结清）
     * @param entityName 保证金单据实体
     */
    public static Map<Long, Pair<String, Boolean>> getAndSetDebtBillStatus(long suretyBillId, String entityName) {
        Map<Long, Pair<String, Boolean>> statuses = new LinkedHashMap<>();
        DynamicObject bill = TmcDataServiceHelper.loadSingle(suretyBillId, entityName);
        if (bill != null) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                String status = entry.getString("suretystatus");
                // A later row with the same debt bill id overwrites the earlier one, and a null
                // status gives false.
                statuses.put(entry.getLong("debtbillid"),
                        Pair.of(status, SuretyStatusEnum.SETTLED.getValue().equals(status)));
            }
        }
        return statuses;
    }

    /**
     * 债务单据状态对应的担保状态（SuretyStatusEnum）：信用证已关闭（creditstatus）、应付票据已结清（draftbillstatus）、
     * 保函已关闭（bizstatus）时为已结清，否则（包括债务单据不存在）为担保中
     */
    public static String getActDebtBizStatus(DynamicObject bizBill, String debtType) {
        boolean isPayable = DebtBillTypeEnum.CDM_PAYABLEBILL.getValue().equals(debtType);
        // Any debt type other than a letter of credit or a payable bill, including null, reads
        // bizstatus.
        String column = DebtBillTypeEnum.LC_LETTERCREDIT.getValue().equals(debtType) ? "creditstatus"
                : isPayable ? "draftbillstatus" : "bizstatus";
        boolean isSettled = bizBill != null && (isPayable ? "payoffed" : "closed").equals(bizBill.getString(column));
        return (isSettled ? SuretyStatusEnum.SETTLED : SuretyStatusEnum.GUARANTING).getValue();
    }
}
