// Stand-in of the platform's grid of an entry: its hyperlink and row-click listeners; the rows
// the user selected are the entry's current row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public int[] getSelectRows() {
        int row = view.getModel().getEntryCurrentRowIndex(getKey());
        return row < 0 ? new int[0] : new int[]{row};
    }
}
