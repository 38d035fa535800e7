// Stand-in of the foundation library's description of a tree node to add: its text, type and
// the pk of the record it stands for.
package kd.tmc.fbp.common.property;

public class TmcTreeNodeRefProp {

    private String nodeName;
    private TmcTreeNodeTypeProp nodeType;
    private String refEntityPkValue;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public TmcTreeNodeTypeProp getNodeType() {
        return nodeType;
    }

    public void setNodeType(TmcTreeNodeTypeProp nodeType) {
        this.nodeType = nodeType;
    }

    public String getRefEntityPkValue() {
        return refEntityPkValue;
    }

    public void setRefEntityPkValue(String refEntityPkValue) {
        this.refEntityPkValue = refEntityPkValue;
    }
}
