// Stand-in of the platform's button: a control that is not a field.
package kd.bos.form.control;

import host.FormView;

public class Button extends Control {

    public Button(String key, FormView view) {
        super(key, view);
    }
}
