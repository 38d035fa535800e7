// Stand-in of the platform's tree of a tree list: refreshing it loads the children of the
// current node when they were cleared (through its plug-in) and the view records the tree.
package kd.bos.list;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormView;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.plugin.AbstractTreeListPlugin;

public class TreeListView {

    private final AbstractTreeListPlugin plugin;

    public TreeListView(AbstractTreeListPlugin plugin) {
        this.plugin = plugin;
    }

    public void refreshTreeView() {
        TreeNode current = plugin.getCurrentNode();
        if (current.getChildren() == null) {
            plugin.loadChildren(current);
        }
        ((FormView) plugin.getView()).record("tree", "treeview", json(plugin.getTreeModel().getRoot()));
    }

    private static JSONObject json(TreeNode node) {
        JSONObject out = new JSONObject(true).fluentPut("id", node.getId()).fluentPut("text", node.getText());
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            JSONArray children = new JSONArray();
            node.getChildren().forEach(child -> children.add(json(child)));
            out.put("children", children);
        }
        return out;
    }
}
