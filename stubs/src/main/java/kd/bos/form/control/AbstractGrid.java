// Stand-in of the platform's grid of entry rows: the rows selected in it (the view records
// them).
package kd.bos.form.control;

import host.FormView;

public class AbstractGrid extends Control {

    private final GridState entryState = new GridState();

    public AbstractGrid(String key, FormView view) {
        super(key, view);
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.selectedRows = rows.clone();
        view.record("selectedRows", getKey(), rows.clone());
    }

    public GridState getEntryState() {
        return entryState;
    }

    /** The grid's state as the client holds it. */
    public static class GridState {

        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
