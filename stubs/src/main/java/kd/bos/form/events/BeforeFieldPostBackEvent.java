// Stand-in of the platform's event before a value typed in the client reaches the model: the
// control, the value as typed and its row; a plug-in may refuse it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {

    private final Object value;
    private final int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex) {
        super(source);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
