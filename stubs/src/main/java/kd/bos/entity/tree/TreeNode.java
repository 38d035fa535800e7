// Stand-in of the platform's tree node: id, parent id, text and children (null until loaded).
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** This node or the descendant with the id; null when there is none. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
