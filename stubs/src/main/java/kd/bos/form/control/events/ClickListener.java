// Stand-in of the platform's click listener of a control: told before the click, which it may
// cancel, and of the click.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
