// Stand-in of the platform's label control: the view records the text it shows.
package kd.bos.form.control;

import host.FormView;

public class Label extends Control {

    public Label(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        view.record("text", getKey(), text);
    }
}
