// Stand-in of the platform's event of a tree node checked or unchecked.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * getParentNodeId gives the parent id's toString, or null for null.
 */
public class TreeNodeCheckEvent extends EventObject {

    private final Object parentNodeId;
    private final Object nodeId;
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public String getParentNodeId() {
        return parentNodeId == null ? null : parentNodeId.toString();
    }

    public Object getNodeId() {
        return nodeId;
    }

    public boolean getChecked() {
        return checked;
    }
}
