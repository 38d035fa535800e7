// Stand-in of the platform's list event before it opens the bill of a clicked hyperlink; a
// plug-in may cancel the default.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final String fieldName;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
