// Stand-in of the platform's tree node: id, parent id, text, long number, data and children; a
// bean that goes to JSON and back.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private String longNumber;
    private boolean isOpened;
    private Map<String, Object> data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @SuppressWarnings("unchecked")
    public void setData(Map<String, ?> data) {
        this.data = (Map<String, Object>) data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Removes the node of the id wherever it is below this one. */
    public void deleteChildNode(String childId) {
        if (children != null && !children.removeIf(child -> child.getId().equals(childId))) {
            children.forEach(child -> child.deleteChildNode(childId));
        }
    }

    /** The nodes from this one down to the node of the id, both included; empty when absent. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (nodeId.equals(id)) {
            path.add(this);
            return path;
        }
        for (TreeNode child : children == null ? new ArrayList<TreeNode>() : children) {
            List<TreeNode> below = child.getChildPathNodes(nodeId);
            if (!below.isEmpty()) {
                path.add(this);
                path.addAll(below);
                return path;
            }
        }
        return path;
    }
}
