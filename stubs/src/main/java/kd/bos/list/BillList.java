// Stand-in of the platform's list control: the rows the user selected.
package kd.bos.list;

import host.FormView;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, FormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    // The printed list reads its rows from the store each time, so a refresh has nothing to do.
    public void refreshData() {
    }
}
