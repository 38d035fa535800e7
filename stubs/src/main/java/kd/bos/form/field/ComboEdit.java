// Stand-in of the platform's drop-down field editor: the view records the items it offers.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import host.FormView;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key, FormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        view.record("comboItems", getKey(), items.stream()
            .map(item -> item.getValue() + ":" + item.getCaption().getLocaleValue()).collect(Collectors.toList()));
    }
}
