// Stand-in of the platform's field editor: the view records whether the field must be filled.
package kd.bos.form.field;

import host.FormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        view.record("mustInput", getKey(), mustInput);
    }
}
