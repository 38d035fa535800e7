// Stand-in of the platform's tree control: the nodes the plug-ins put in it (kept as given, so
// a node changed after it was sent shows changed, as in the response the platform sends), the
// checked and selected nodes, and the user's clicks, checks and drags (host.FormView) raised to
// its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import host.FormView;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<String> selected = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public TreeView(String key, FormView view) {
        super(key, view);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
        dragListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        if (node != null) {
            roots.add(node);
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        checked.clear();
        selected.clear();
    }

    public void deleteNode(String id) {
        roots.removeIf(root -> root.getId().equals(id));
        roots.forEach(root -> root.deleteChildNode(id));
        checked.remove(id);
        selected.remove(id);
    }

    /** Shows the node as given in place of the node of its id. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
                return;
            }
        }
        TreeNode old = find(node.getId());
        TreeNode parent = old == null ? null : find(old.getParentid());
        if (parent != null) {
            parent.getChildren().set(parent.getChildren().indexOf(old), node);
        }
    }

    public void updateNodes(List<TreeNode> nodes) {
        nodes.forEach(this::updateNode);
    }

    // The printed tree is shown whole: expanding or scrolling to a node changes nothing in it.
    public void expand(String id) {
    }

    public void showNode(String id) {
    }

    public void focusNode(TreeNode node) {
        selected.clear();
        selected.add(node.getId());
    }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(this::checkNode);
    }

    /** Unchecks the node and the nodes below it. */
    public void uncheckNode(String id) {
        checked.remove(id);
        TreeNode node = find(id);
        if (node != null && node.getChildren() != null) {
            node.getChildren().forEach(child -> uncheckNode(child.getId()));
        }
    }

    public void uncheckNodes(List<String> ids) {
        ids.forEach(this::uncheckNode);
    }

    public void unCheckNodeWithoutChild(String id) {
        checked.remove(id);
    }

    public void unCheckNodesWithoutChild(List<String> ids) {
        checked.removeAll(ids);
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The user checks or unchecks the node; the listeners are told. */
    public void check(String id, boolean check) {
        if (check) {
            checked.add(id);
        } else {
            checked.remove(id);
        }
        TreeNode node = find(id);
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), id, check);
        new ArrayList<>(checkListeners).forEach(listener -> listener.treeNodeCheck(event));
    }

    /** The user clicks the node: it becomes the selected one; the listeners are told. */
    public void click(String id) {
        selected.clear();
        selected.add(id);
        TreeNode node = find(id);
        TreeNodeEvent event = new TreeNodeEvent(this, node == null ? null : node.getParentid(), id);
        new ArrayList<>(clickListeners).forEach(listener -> listener.treeNodeClick(event));
    }

    /** The user drops the node under the parent; the listeners are told. */
    public void drag(String id, String toParentId) {
        TreeNodeDragEvent event = new TreeNodeDragEvent(this, id, toParentId);
        new ArrayList<>(dragListeners).forEach(listener -> listener.treeNodeDragged(event));
    }

    /** The nodes, as id(child,child(...)), and the checked ids, for the printed view. */
    public Map<String, Object> report() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("nodes", roots.stream().map(TreeView::text).collect(Collectors.joining(",")));
        out.put("checked", new ArrayList<>(checked));
        return out;
    }

    private static String text(TreeNode node) {
        return node.getId() + (node.getChildren() == null || node.getChildren().isEmpty() ? ""
            : node.getChildren().stream().map(TreeView::text).collect(Collectors.joining(",", "(", ")")));
    }

    private TreeNode find(String id) {
        for (TreeNode root : roots) {
            List<TreeNode> path = root.getChildPathNodes(id);
            if (!path.isEmpty()) {
                return path.get(path.size() - 1);
            }
        }
        return null;
    }

    /** The state of the tree as the client sends it. */
    public class TreeState {

        /** The checked nodes, each as id, text and parent id. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (String id : checked) {
                TreeNode node = find(id);
                if (node != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", node.getId());
                    map.put("text", node.getText());
                    map.put("parentid", node.getParentid());
                    nodes.add(map);
                }
            }
            return nodes;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selected);
        }
    }
}
