// Stand-in of the foundation library's write-back parameter: the pay-bill operation and the pay
// bill it runs on.
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

public class PayBillWriteBackParam {

    private final String operateKey;
    private final PayBillInfo payBill;

    public PayBillWriteBackParam(String operateKey, PayBillInfo payBill) {
        this.operateKey = operateKey;
        this.payBill = payBill;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public PayBillInfo getPayBill() {
        return payBill;
    }

    /** The pay bill and the business bill it was pushed from. */
    public static class PayBillInfo {
        private final Long payBillId;
        private final Long sourceBillId;
        private final String sourceBillType;
        private final Long currencyId;
        private final BigDecimal payAmount;

        public PayBillInfo(Long payBillId, Long sourceBillId, String sourceBillType, Long currencyId,
                           BigDecimal payAmount) {
            this.payBillId = payBillId;
            this.sourceBillId = sourceBillId;
            this.sourceBillType = sourceBillType;
            this.currencyId = currencyId;
            this.payAmount = payAmount;
        }

        public Long getPayBillId() {
            return payBillId;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public String getSourceBillType() {
            return sourceBillType;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public BigDecimal getPayAmount() {
            return payAmount;
        }
    }
}
