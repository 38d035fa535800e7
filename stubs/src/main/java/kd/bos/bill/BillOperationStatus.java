// Stand-in of the platform's status a bill form opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
