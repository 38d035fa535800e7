// Stand-in of the platform's bill entity type: the stand-in's bills keep their number in billno.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }
}
