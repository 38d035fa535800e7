// Stand-in of the platform's tree node: an id, a text and the child nodes.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final String id;
    private final String text;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id, String text) {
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
}
