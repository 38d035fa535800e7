// Stand-in of the foundation library's interest result of a bill: the amount over its period
// and the periods it was computed in.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IntBillInfo {

    private BigDecimal amount;
    private Date beginDate;
    private Date endDate;
    private List<IntBillDetailInfo> details = new ArrayList<>();

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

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

    public List<IntBillDetailInfo> getDetails() {
        return details;
    }

    public void setDetails(List<IntBillDetailInfo> details) {
        this.details = details;
    }
}
