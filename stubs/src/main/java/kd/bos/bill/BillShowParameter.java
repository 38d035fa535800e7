// Stand-in of the platform's show parameter of a bill form: the record it opens and its status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    /** The status by its value (OperationStatus.getValue()). */
    public void setStatusValue(int value) {
        billStatus = BillOperationStatus.values()[value];
    }
}
