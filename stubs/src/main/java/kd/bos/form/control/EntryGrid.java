// Stand-in of the platform's grid of an entry: its column controls are the fields of the
// entry's rows, in the order declared; its hyperlink and row-click listeners; the rows the user
// selected are the entry's current row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public List<Control> getControls() {
        List<Control> controls = new ArrayList<>();
        EntryProp entry = (EntryProp) view.getModel().getDataEntity().getDynamicObjectType().getProperties().get(getKey());
        for (IDataEntityProperty field : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            if (!"id".equals(field.getName())) {
                controls.add(view.getControl(field.getName()));
            }
        }
        return controls;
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
