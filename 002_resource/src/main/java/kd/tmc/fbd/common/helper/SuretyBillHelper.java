package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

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
        Map<String, DynamicObject> debtBills = new LinkedHashMap<>();
        BigDecimal remain = bill.getBigDecimal("amount");
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            String debtType = entry.getString("debttype");
            long debtBillId = entry.getLong("debtbillid");
            if (EmptyUtil.isEmpty(debtType) || debtBillId == 0L) {
                continue;
            }
            BigDecimal amount = entry.getBigDecimal("appendamt");
            if (!"append".equals(bizType)) {
                BigDecimal suretyAmount = entry.getBigDecimal("suretyamount");
                amount = EmptyUtil.isEmpty(suretyAmount) ? remain : remain.min(suretyAmount);
                remain = remain.subtract(amount);
                amount = amount.negate();
            }
            DynamicObject debtBill = debtBills.computeIfAbsent(debtType + debtBillId, k -> TmcDataServiceHelper
                    .loadSingle(debtType, "id,totalsuretymoney", new QFilter("id", "=", debtBillId).toArray()));
            if (debtBill != null) {
                debtBill.set("totalsuretymoney",
                        debtBill.getBigDecimal("totalsuretymoney").add(isAudit ? amount : amount.negate()));
            }
        }
        return new ArrayList<>(debtBills.values());
    }
}
