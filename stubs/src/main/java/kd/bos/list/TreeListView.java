// Stand-in of the platform's tree of a tree list: refreshing it loads the children of the
// current node when they were cleared (through its plug-in); the tree control shows the nodes
// and the view records each node's text.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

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
        Map<String, String> texts = new LinkedHashMap<>();
        text(plugin.getTreeModel().getRoot(), texts);
        ((FormView) plugin.getView()).record("nodeText", "treeview", texts);
    }

    private static void text(TreeNode node, Map<String, String> texts) {
        texts.put(node.getId(), node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> text(child, texts));
        }
    }
}
