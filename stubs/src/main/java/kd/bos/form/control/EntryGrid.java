// Stand-in of the platform's entry grid: the rows the user selected are the entry's current row.
package kd.bos.form.control;

import host.FormView;

public class EntryGrid extends Control {

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        int row = view.getModel().getEntryCurrentRowIndex(getKey());
        return row < 0 ? new int[0] : new int[]{row};
    }
}
