/*
 * Computes simple interest on a surety bill for one period, as a result with a single detail. The
 * principal is the amount minus the released amount. The rate is treated as a percentage and
 * applied over the inclusive day count divided by the basis days.
 */
package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 保证金计息：剩余本金（金额 - 已解除金额）在起止日（含首尾）间按利率（无到期日时用活期利率）和计息基准的利息
 */
public class SuretyIntCalcHelper {

    /**
     * 调用计息引擎
     * @return 利息及其明细；单据不存在或日期为空、起始日晚于结束日时为 null
     */
    public static IntBillInfo callInt(long suretyBillId, Date beginDate, Date endDate) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(suretyBillId, "fbd_suretybill");
        // No interest is computed for a missing bill, a null date, or a begin date after the end
        // date.
        if (bill == null || beginDate == null || endDate == null || beginDate.after(endDate)) {
            return null;
        }
        BigDecimal principal = bill.getBigDecimal("amount").subtract(bill.getBigDecimal("releaseamount"));
        BigDecimal rate = bill.getBigDecimal(bill.getDate("expiredate") == null ? "demandrate" : "interestrate");
        // The +1 counts both the begin and end dates.
        int days = DateUtils.getDiffDays(beginDate, endDate) + 1;
        // The basis depends on the bill's basis code and the begin date, taken in the system time
        // zone.
        int basis = RevenuePlanCalHelper.basisDays(bill.getString("basis"),
            beginDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        DynamicObject currency = bill.getDynamicObject("currency");
        // Falls back to 2 decimals when there is no currency or its precision is 0.
        int scale = currency == null || currency.getInt("amtprecision") == 0 ? 2 : currency.getInt("amtprecision");
        // Example: principal 100000, rate 3.65, 31 days and basis 365 give 100000 × 3.65 × 31 /
        // 36500 = 310.00.
        BigDecimal amount = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
            .divide(BigDecimal.valueOf(100L * basis), scale, RoundingMode.HALF_UP);
        IntBillDetailInfo detail = new IntBillDetailInfo();
        detail.setBeginDate(beginDate);
        detail.setEndDate(endDate);
        detail.setDays(days);
        detail.setPrinciple(principal);
        detail.setRate(rate);
        detail.setBasisDay(basis);
        detail.setAmount(amount);
        IntBillInfo info = new IntBillInfo();
        info.setBeginDate(beginDate);
        info.setEndDate(endDate);
        info.setAmount(amount);
        info.setDetails(new ArrayList<>(Collections.singletonList(detail)));
        return info;
    }
}
