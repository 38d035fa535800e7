// Stand-in of the platform's click listener of a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    /** Told before click; cancelling the event stops the click. */
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
