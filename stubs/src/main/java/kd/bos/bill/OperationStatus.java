// Stand-in of the platform's status a form is shown in, with its numeric value.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }
}
