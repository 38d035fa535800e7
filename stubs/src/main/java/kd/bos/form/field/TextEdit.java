// Stand-in of the platform's text field editor: a click on its button reaches the listeners.
package kd.bos.form.field;

import host.FormView;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    public TextEdit(String key, FormView view) {
        super(key, view);
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
