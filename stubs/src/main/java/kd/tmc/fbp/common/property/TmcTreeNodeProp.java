// Stand-in of the foundation library's model of a tree node. Its id is the path from the root,
// one "type#pk" a level joined by '/' ("market#101/currency#7"); the root's id is "root".
package kd.tmc.fbp.common.property;

import java.util.List;

public class TmcTreeNodeProp {

    private final String nodeId;
    private final TmcTreeNodeTypeProp nodeType;

    public TmcTreeNodeProp(String nodeId, List<TmcTreeNodeTypeProp> types) {
        this.nodeId = nodeId;
        String last = nodeId.substring(nodeId.lastIndexOf('/') + 1);
        this.nodeType = types.stream().filter(type -> last.startsWith(type.getName() + "#")).findFirst()
            .orElse(TmcTreeNodeTypeProp.ROOT);
    }

    public String getNodeId() {
        return nodeId;
    }

    public TmcTreeNodeTypeProp getNodeType() {
        return nodeType;
    }

    /** The pk of the record this node stands for; null for the root. */
    public Object getRefEntityPkValue() {
        return nodeType == TmcTreeNodeTypeProp.ROOT ? null : getParentRefEntityPkValue(nodeType);
    }

    /** The pk of the node of that type on this node's path; null when there is none. */
    public Object getParentRefEntityPkValue(TmcTreeNodeTypeProp type) {
        for (String level : nodeId.split("/")) {
            if (level.startsWith(type.getName() + "#")) {
                return level.substring(type.getName().length() + 1);
            }
        }
        return null;
    }
}
