// Stand-in of the credit-limit service of the credit application (cfm), in process over the
// stored records: a debt bill occupies a credit limit (cfm_creditlimit) through its audited
// credit use (cfm_credituse: creditlimit, sourcebillno, realamt). A return lowers the use's
// realamt and is kept as a cfm_creditreturn record keyed by the returning bill (srcbillid), which
// the runner prints; cancelling the returns of that bill adds them back and deletes the records.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CreditLimitServiceHelper {

    private static final String RETURN = "cfm_creditreturn";

    /** Returns the amount of the credit the debt bill occupies, for the bill srcBillId; the flags change nothing. */
    public static void returnCreditLimit(DynamicObject bizBill, DynamicObject debtBill, boolean flag, BigDecimal amount,
                                         long srcBillId, boolean otherFlag, Date date) {
        DynamicObject use = BusinessDataServiceHelper.loadSingle("cfm_credituse", "creditlimit,realamt",
            new QFilter("billstatus", "=", "C").and("sourcebillno", "=", debtBill.getString("billno")).toArray());
        if (use == null) {
            throw new KDBizException("The debt bill " + debtBill.getString("billno") + " occupies no credit limit.");
        }
        use.set("realamt", use.getBigDecimal("realamt").subtract(amount));
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RETURN);
        record.set("creditlimit", use.get("creditlimit"));
        record.set("credituse", use.getPkValue());
        record.set("srcbilltype", bizBill.getDataEntityType().getName());
        record.set("srcbillid", srcBillId);
        record.set("debtbillid", debtBill.getLong("id"));
        record.set("amount", amount);
        record.set("returndate", date);
        SaveServiceHelper.save(new DynamicObject[]{use, record});
    }

    /** Cancels what the bill srcBillId returned of the debt bill's credit. */
    public static void cancelReturnCreditLimit(DynamicObject bizBill, DynamicObject debtBill, boolean flag,
                                               BigDecimal amount, long srcBillId) {
        QFilter[] filters = new QFilter("srcbillid", "=", srcBillId).and("debtbillid", "=", debtBill.getLong("id"))
            .toArray();
        for (DynamicObject record : BusinessDataServiceHelper.load(RETURN, "credituse,amount", filters)) {
            DynamicObject use = BusinessDataServiceHelper.loadSingle(record.get("credituse"), "cfm_credituse");
            use.set("realamt", use.getBigDecimal("realamt").add(record.getBigDecimal("amount")));
            SaveServiceHelper.save(new DynamicObject[]{use});
        }
        DeleteServiceHelper.delete(RETURN, filters);
    }
}
