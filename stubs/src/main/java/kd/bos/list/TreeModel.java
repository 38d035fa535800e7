// Stand-in of the platform's model of a tree list's tree: its root and the current node.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeModel {

    private final TreeNode root = new TreeNode(null, "root", "root");
    private String currentNodeId = root.getId();

    public TreeNode getRoot() {
        return root;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object nodeId) {
        currentNodeId = String.valueOf(nodeId);
    }

    /** The current node; the root when the current id is no longer in the tree. */
    public TreeNode getCurrentNode() {
        List<TreeNode> path = root.getChildPathNodes(currentNodeId);
        return path.isEmpty() ? root : path.get(path.size() - 1);
    }
}
