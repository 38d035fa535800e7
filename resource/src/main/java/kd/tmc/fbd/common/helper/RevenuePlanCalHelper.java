/*
 * Rebuilds a deposit bill's revenue plan from scratch and saves it. calRevenuePlan reloads the
 * bill, clears revenue_entry, walks from the value date to the end date in periods, and sets
 * prefutureamt to their sum. basisDays supplies the year length for each period, and both date
 * converters use the system default time zone.
 */
package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 保证金收益计划计算：按剩余本金（金额 - 已解除金额）、利率（浮动利率为起息日的参考利率）、计息基准、收益方式和
 * 起息日至到期日（无到期日时至今日，用活期利率）生成收益计划分录（revenue_entry），并以其合计为预计未来收益（prefutureamt）。
 * 固定频率收益按月末分期，其他收益方式一期；无收益或已存出的单据没有计划。
 */
public class RevenuePlanCalHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 重新计算并保存已保存的保证金存入单的收益计划
     * @param billId 保证金存入单ID
     * @param entityName 发起计算的单据实体
     * @param operationVariable 操作参数
     */
    public static void calRevenuePlan(Long billId, String entityName, Map<String, String> operationVariable) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "fbd_suretybill");
        if (bill == null) {
            return;
        }
        DynamicObjectCollection plan = bill.getDynamicObjectCollection("revenue_entry");
        // Clearing first means a rerun never duplicates rows; a bill that gets no plan is saved
        // with a zero prefutureamt.
        plan.clear();
        Date intDate = DateUtils.truncateDate(bill.getDate("intdate"));
        Date expireDate = DateUtils.truncateDate(bill.getDate("expiredate"));
        LocalDate end = toLocal(expireDate == null ? DateUtils.getCurrentDate() : expireDate);
        // Floating bills with an expiry date use the reference rate on the value date, or zero
        // when there is none; bills without an expiry date use demandrate, and all others use
        // interestrate.
        BigDecimal rate = expireDate != null && InterestTypeEnum.FLOAT.getValue().equals(bill.getString("interesttype"))
            ? ObjectUtils.defaultIfNull(SuretyBillHelper.getDateYearRate(bill, intDate), BigDecimal.ZERO)
            : bill.getBigDecimal(expireDate == null ? "demandrate" : "interestrate");
        BigDecimal principal = bill.getBigDecimal("amount").subtract(bill.getBigDecimal("releaseamount"));
        boolean stage = RevenueWayEnum.STAGE.getValue().equals(bill.getString("revenueway"));
        BigDecimal total = BigDecimal.ZERO;
        if (intDate != null && !RevenueWayEnum.NOREVENUE.getValue().equals(bill.getString("revenueway"))
            && !SuretyBizStatusEnum.SURETY_END.getValue().equals(bill.getString("bizstatus"))) {
            DynamicObject currency = bill.getDynamicObject("currency");
            // With no currency, or an amount precision of 0, the amount falls back to 2 decimal
            // places.
            int scale = currency == null || currency.getInt("amtprecision") == 0 ? 2 : currency.getInt("amtprecision");
            LocalDate from = toLocal(intDate);
            while (from.isBefore(end)) {
                LocalDate next = from.plusDays(1);
                // Month end is taken from the day after from, so a period starting on 31 January
                // ends at February's end rather than having zero length.
                LocalDate monthEnd = next.withDayOfMonth(next.lengthOfMonth());
                LocalDate to = stage && monthEnd.isBefore(end) ? monthEnd : end;
                long days = ChronoUnit.DAYS.between(from, to);
                // For example, principal 100000 at rate 3 for 30 days on Actual_360 gives
                // 100000*3*30/(100*360) = 250.00.
                BigDecimal amount = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                    .divide(HUNDRED.multiply(BigDecimal.valueOf(basisDays(bill.getString("basis"), from))), scale,
                        RoundingMode.HALF_UP);
                DynamicObject row = plan.addNew();
                row.set("startdate", toDate(from));
                row.set("enddate", toDate(to));
                row.set("revenuedate", toDate(to));
                row.set("days", (int) days);
                row.set("rate", rate);
                row.set("revenueamt", amount);
                total = total.add(amount);
                // Moving to the period end ensures the loop stops once from reaches end; when
                // intDate is on or after end, no row is made.
                from = to;
            }
        }
        bill.set("prefutureamt", total);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** 计息基准的年天数：如 Actual_360 为 360，实际天数时为起始日所在年的天数 */
    static int basisDays(String basis, LocalDate from) {
        // The regex keeps the trailing digits, so Actual_365 gives 365. A null basis, or one
        // without trailing digits, uses the length of from's year, 366 in a leap year.
        String digits = basis == null ? "" : basis.replaceAll("^.*?(\\d+)$", "$1");
        return digits.matches("\\d+") ? Integer.parseInt(digits) : from.lengthOfYear();
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
