// Stand-in of the platform's control of a form: its key, view and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private final String key;
    protected final FormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Takes what the client sends with a click on the control (nothing for most controls). */
    public void post(Object value) {
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
