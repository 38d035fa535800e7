// Stand-in of the foundation library's parameter of an interest navigation dialog: the custom
// parameter (and page cache key) holding the chosen bills, and their entity.
package kd.tmc.fbp.formplugin.list.preint;

public class TmcNavAddNewBillParam {

    private String billPropName;
    private String billEntityName;

    public String getBillPropName() {
        return billPropName;
    }

    public TmcNavAddNewBillParam setBillPropName(String billPropName) {
        this.billPropName = billPropName;
        return this;
    }

    public String getBillEntityName() {
        return billEntityName;
    }

    public TmcNavAddNewBillParam setBillEntityName(String billEntityName) {
        this.billEntityName = billEntityName;
        return this;
    }
}
