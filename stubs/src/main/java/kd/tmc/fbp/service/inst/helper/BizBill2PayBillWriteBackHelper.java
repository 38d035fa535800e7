// Stand-in of the foundation library's write-back helper: the amount a business bill has locked
// in its live pay bills (those pushed from it, with the current one while it is saved or
// submitted, and without it once it is deleted, charged back or sent back). A pay bill charged
// back or sent back before has status G (cas_paybill.chargeback.set, .renote.set) and locks nothing.
package kd.tmc.fbp.service.inst.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

public class BizBill2PayBillWriteBackHelper {

    public static void updateBizBillLockAmt(PayBillWriteBackParam param, DynamicObject sourceBill) {
        sourceBill.set("lockpayamt", getLockAmt(param, sourceBill));
    }

    public static BigDecimal getLockAmt(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        QFilter filter = new QFilter("sourcebillid", "=", sourceBill.getPkValue())
            .and("sourcebilltype", "=", sourceBill.getDynamicObjectType().getName())
            .and("id", "!=", payBill.getPayBillId()).and("billstatus", "!=", "G");
        BigDecimal locked = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("cas_paybill", "id,actpayamt", filter.toArray())) {
            locked = locked.add(row.getBigDecimal("actpayamt"));
        }
        boolean live = "save".equals(param.getOperateKey()) || "submit".equals(param.getOperateKey());
        return live && payBill.getPayAmount() != null ? locked.add(payBill.getPayAmount()) : locked;
    }
}
