// Stand-in of the platform's text field editor.
package kd.bos.form.field;

import host.FormView;

public class TextEdit extends FieldEdit {

    public TextEdit(String key, FormView view) {
        super(key, view);
    }
}
