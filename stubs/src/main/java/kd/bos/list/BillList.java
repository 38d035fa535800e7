// Stand-in of the platform's list control: the rows the user selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class BillList extends Control {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public BillList(String key, FormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    /** Reloads the rows: the printed list always shows the stored rows, so nothing to redraw. */
    public void refresh() {
    }

    // The printed list reads its rows from the store each time, so a refresh has nothing to do.
    public void refreshData() {
    }
}
