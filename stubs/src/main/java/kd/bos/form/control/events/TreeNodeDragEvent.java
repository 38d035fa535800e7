// Stand-in of the platform's event of a node dropped under another parent.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeDragEvent extends EventObject {

    private final Object nodeId;
    private final Object toParentId;

    public TreeNodeDragEvent(Object source, Object nodeId, Object toParentId) {
        super(source);
        this.nodeId = nodeId;
        this.toParentId = toParentId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getToParentId() {
        return toParentId;
    }
}
