// Stand-in of the foundation library's interest of one period: its dates and days, principal,
// annual rate (%), the days of the year it is based on, and the amount.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class IntBillDetailInfo {

    private Date beginDate;
    private Date endDate;
    private int days;
    private BigDecimal principle;
    private BigDecimal rate;
    private int basisDay;
    private BigDecimal amount;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public int getBasisDay() {
        return basisDay;
    }

    public void setBasisDay(int basisDay) {
        this.basisDay = basisDay;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
